package belsanix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import control.PlayerController;

public class OnlinePlayer implements PlayerListener,Runnable{
	private PlayerController controller;//控制器
	private Canvas canvas;//画布
	private Display display;//屏幕
	private Player player=null;//播放器
	private VolumeControl volumeControl=null;//音量控制器
	private Thread playThread;//播放线程

	private String url;//在线文件URL
	private int volume=80;//音量大小 0-100
	private int blockSeconds=4;//每个数据块的秒数
	private int blockSize=1600*blockSeconds;//数据块大小
	public long playPosition;//当前播放位置
	public long duration;//文件长度
	private Timer progressTimer;//进度栏定时器，从播放线程中更新进度栏。
	private String audioFormat="amr";//音频格式：amr、wav、mid
	private String contentLength;//网络传回的文件长度
	private int codecMode=0;//AMR编码方式
	private long startPos;//起始位置
	private long endPos;//结束位置
	private long fileSize;//文件大小
	private int bufferBlocks=10;//缓冲区块个数
	private int frameSize;//帧大小
	private AudioBuffer buffer;//缓冲区
	private int headPos=-1;//播放数据头部位置
	private long startPlayPos=-1;//播放开始时间位置
	private String[] menuItems={"隐藏","播放","隐藏听词","音量(+)","音量(-)","关闭"};
	private int menuTop=0;//菜单头部位置
	private int menuIndex=0;//当前的菜单项
	private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);//菜单项字体
	private boolean fetchDone=false;
	private boolean stopped=false;//停止拖放并停止拖放定时器
	public boolean playing=false;//是否正在播放
	public boolean pausedByUser=false;//用户暂停
	private boolean buffering=true;//是否正拖放中
	public boolean menuOpen=false;//菜单打开
	public boolean hidden=false;//是否已隐藏控件
	private Image playBgImage;//播放背景图片
	private Image optionButton;//选项
	private Image playButton;//播放
	private Image pauseButton;//暂停
	private Image forwardButton;//快进
	private Image backwardButton;//快退
	private Image progressBarImage;//进度栏
	private Image progressImage;//进度
	private Image spareImage;
	private Image spareImage2;
	private Image spareImage3;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	private int itemHeight=font.getHeight()+4;
	private int iconGap;//图标间隔
	private Rect menuBox;//选单区域
	public boolean wordSync=true;//听词效果
	/**
	 * 网络播放的构造函数
	 */
	public OnlinePlayer(Canvas canvas,PlayerController controller,Display display)
	{
		this.canvas=canvas;
		this.controller=controller;
		this.display=display;
		// With less than 64 KB free, the ring buffer is given half as many blocks.
		if(Runtime.getRuntime().freeMemory()<65536)//剩余内存小于64KB
		{
			bufferBlocks=5;
		}
		loadImages();
	}
	/**
	 * 设置播放控件区域
	 * @param x 控点X
	 * @param y 控点Y
	 * @param width 播放框宽度
	 * @param height 播放框高度，-1表示不变
	 */
	public void setArea(int x,int y,int width,int height)
	{
		areaX=x;
		areaY=y;
		areaWidth=width;
		if(height!=-1)areaHeight=height;
	}
	/**
	 * 设置播放控件宽度
	 * @param width 播放控件宽度
	 */
	public void setAreaWidth(int width)
	{
		areaWidth=width;
	}
	/**
	 * 取得播放器高度
	 */
	public int getAreaHeight()
	{
		return areaHeight;
	}
	/**
	 * 设置URL
	 */
	public void setUrl(String url)
	{
		this.url=url;
	}
	/**
	 * 启动播放线程
	 */
	public void start()
	{
		hidden=false;//未隐藏
		buffering=true;//正拖放中
		playThread=new Thread(this);
		playThread.start();
		canvas.repaint();
	}
	/**
	 * 停止播放并退出
	 */
	public void stop()
	{
		// Setting this first makes the download loop, startPlay, the listener and the timer all
		// stop at their next check.
		stopped=true;//停止拖放
		//停止拖放线程
		if(playThread!=null){
			if(playThread.isAlive())
			{
				try{playThread.interrupt();}catch(Exception ex){}
			}
			playThread=null;
		}
		//停止播放器
		if(player!=null){
			try{player.close(); }catch(Exception ex){}
		}
		player=null;
		volumeControl=null;
		//停止定时器
		if(progressTimer!=null){
			progressTimer.cancel();
			progressTimer=null;
		}
		//释放数据缓冲区
		if(buffer!=null){
			buffer.release();
			buffer=null;
		}
		//释放图片
		releaseImages();
		//释放菜单区域
		menuBox=null;
	}
	public void loadImages(){
		//背景图片
		try{
		playBgImage=Image.createImage("/playbgImg.png");
		optionButton=Image.createImage("/optionBtn.gif");
		playButton=Image.createImage("/playBtn.png");
		pauseButton=Image.createImage("/pauseBtn.png");
		forwardButton=Image.createImage("/forwardBtn.png");
		backwardButton=Image.createImage("/backwardBtn.png");
		progressBarImage=Image.createImage("/progressBarImg.png");
		progressImage=Image.createImage("/progressImg.png");
		}catch(Exception e){}
		// The control's height follows the background image. When the images fail to load, the
		// height stays as it was.
		if(playBgImage!=null)areaHeight=playBgImage.getHeight();//图片高度为控件高度
	}
	public void releaseImages()
	{
		playBgImage=null;
		playButton=null;
		pauseButton=null;
		forwardButton=null;
		backwardButton=null;
		progressBarImage=null;
		progressImage=null;
		spareImage=null;
		spareImage2=null;
		spareImage3=null;
	}
	public void reload()
	{
		hidden=false;
		loadImages();//图片高度为控件高度
		canvas.repaint();
	}
	/**
	 * 隐藏
	 */
	public void hide()
	{
		menuTop=0;
		menuIndex=0;
		hidden=true;//已隐藏
		menuOpen=false;
		releaseImages();
		canvas.repaint();
	}
	public void showMenu()
	{
		menuOpen=true;
		canvas.repaint();
	}
	public void hideMenu()
	{
		menuTop=0;
		menuIndex=0;
		menuOpen=false;
		canvas.repaint();
	}
	/**
	 * 设置文件的起点
	 * @param startPos
	 */
	public void setStartPos(long startPos)
	{
		this.startPos=startPos;
		// Converts a byte offset into milliseconds: the 6-byte "#!AMR\n" header is skipped, and
		// each frame lasts 20 ms. For example, with frameSize 13 and startPos 1306, (1300/13)*20
		// gives 2000 ms. frameSize must already be set by setAmrMode, or this divides by zero.
		this.playPosition=(startPos-6)/frameSize * 20;
	}
	/**
	 * 设置文件大小
	 * @param fileSize
	 */
	public void setFileSize(long fileSize)
	{
		this.fileSize=fileSize;
	}
	public void log(String msg)
	{
	}
	/**
	 * 下载线程
	 */
	public void run()
	{
		fetchDone=false;
		// The first request is sent before the header gives the frame size, so its range uses the
		// default block size; downloadData sets endPos again to the whole ring buffer plus the 6-byte
		// file header once the header is read. For example, with 10 blocks of 2600 bytes, endPos =
		// startPos + 26006. Later requests ask only for what the buffer can still take.
		if(codecMode==0)endPos=startPos+bufferBlocks * blockSize+6;
		else endPos=startPos + buffer.free();
		try{
			//取得指定URL的数据量
			int getLen=downloadData(url
				+"&startpos="+startPos
				+"&endpos="+endPos
			);
			// startPos advances by the bytes actually stored, including the header and the mode
			// byte, so the next range continues where this one stopped, also when it broke off.
			startPos=startPos + getLen;
			endPos=startPos;
		}catch(Exception ex)
		{
			log("OnLinePlay:run()->getData():"+ex.toString());
		}
		// ProgressTask starts another download only after this flag is set, so at most one fetch
		// thread writes to the buffer.
		fetchDone=true;
	}
	/**
	 * 取得网络数据并保存到缓冲区
	 * @param url
	 * @return 获取数据的长度
	 */
	public int downloadData(String url) throws Exception
	{
		HttpConnection conn;//网络连接
		InputStream inputStream=null;//输入流
		int getLen=0;//获取字节的长度,返回并写入startPos
		
		/**写入缓冲**/
		
		conn=openConnection(url);//打开http链接
		if(conn==null){
			return 0;
		}
		try
		{
			int responseCode=conn.getResponseCode();
			log("responseCode:"+responseCode);
			if(responseCode!=HttpConnection.HTTP_OK)return 0;
			try{
				contentLength=conn.getHeaderField("Content-Length");//确定文件的大小，用于计算播放进度
				if(fileSize==0) fileSize=Long.parseLong(contentLength);
			}catch(Exception ex){}
			inputStream=conn.openDataInputStream();//打开输入流
			if(inputStream==null){return 0;
			}
			// blockLen starts at 1 because the mode byte read from the header is written into the
			// buffer ahead of the stream data.
			int blockLen=0;//当前数据块已读字节长度，读取文件头部时为1
			if(codecMode==0){
				codecMode=readHeader(inputStream);//读取文件头部，同时设置编码方式
				blockLen=1;//读取文件头部
				// getLen counts the 6 header bytes skipped by readAmrHeader, so startPos stays a
				// true file offset.
				getLen=6;//获取字节的长度
				endPos=startPos+bufferBlocks * blockSize+6;//按帧大小的块重算请求范围
			}
			// The total length in ms uses the same formula as setStartPos, and it is computed only
			// once per player.
			if(fileSize>0 && duration==0) duration=(fileSize-6)/frameSize * 20;//计算总时间
			byte[] data=new byte[this.blockSize];//设置缓冲区
			if(data==null){return 0;
			}
			if(blockLen==1)
			{
				// The mode byte goes back into the buffer so the first frame keeps its leading
				// mode byte. startPlay looks for that byte to find frame boundaries.
				data[0]=(byte)codecMode;
				buffer.write(data,1);
			}
			getLen=getLen+blockLen;
			while(!stopped)
			{
				try{
					int readSize=blockSize;//数据块大小
					// A read is never larger than the free space, so buffer.write cannot overflow.
					if(readSize>buffer.free()) readSize=buffer.free();//缓冲区空余小于数据块
					int readLen=inputStream.read(data,0,readSize);//读取字节流
					if (readLen<=0) break;//break结束读取网络字节流
					if(readLen>buffer.free()) readLen=buffer.free();//小于缓冲区大小
					buffer.write(data,readLen);//写入缓冲区
					blockLen=blockLen+readLen;
					getLen=getLen+readLen;//总共读取的长度
				} catch(Exception ex)
				{
					System.out.println("OnLinePlay:run()->while(true):"+ex.toString());
					break;//网络流出错，结束本次读取
				}
				//数据块满时播放
				if(blockLen >= blockSize)
				{
					if(playing==false && pausedByUser==false){startPlay();}
					blockLen=0;//重置已读字节长度
				}
				// The loop also ends when the stream ends or the download is stopped. Whatever is
				// left is fetched later by ProgressTask.
				if(buffer.isFull())break;//已满，跳出读取数据循环
			}//end while(true)
			data=null;
			System.out.println();
			System.out.println("获取网络数据："+getLen);
		}catch(Exception ex)
		{
			log("err:"+ex.toString()+" url:"+url);
		}
		finally{
			try{if(inputStream!=null) inputStream.close();}catch(Exception ex){}
			inputStream=null;
			try{if(conn!=null) conn.close();}catch(Exception ex){}
			conn=null;
		}//end try{}finally{}
		System.gc();
		return getLen;
	}
	
	/**
	 * 打开链接
	 * @param url
	 * @return
	 */
	public HttpConnection openConnection(String url)
	{
		HttpConnection conn=null;
		try{
		
		url=Utils.replace(url,"&amp;","&");
		url=Utils.replace(url," ","_");
		String path = url.substring(url.indexOf('/', "http://".length()));
		String host = url.substring("http://".length(), url.indexOf('/', "http://".length()));
		String proxyURL = "http://" + Globals.proxyHost + path;
		
		// In proxy mode, the request goes to the proxy address in Globals.proxyHost and the real
		// host is sent in the X-Online-Host header.
		if(HttpClient.useProxy){
			conn=(HttpConnection)Connector.open(proxyURL,Connector.READ,true);
			conn.setRequestProperty("X-Online-Host",host);
		}else{
			conn=(HttpConnection)Connector.open(url,Connector.READ,true);
		}
		try{
		String userAgent="";
		String _platform=System.getProperty("microedition.platform");
		if(_platform!=null) userAgent=_platform;
		String _microedition_profiles=System.getProperty("microedition.profiles");
		if(_microedition_profiles!=null){userAgent=userAgent+" Profile/"+_microedition_profiles;}
		String _microedition_Configuration=System.getProperty("microedition.Configuration");
		if(_microedition_Configuration!=null){userAgent=userAgent+" Configuration/"+_microedition_Configuration;}
		if(userAgent.length()>0) if(HttpClient.useProxy)conn.setRequestProperty("User-Agent",userAgent);
		}catch(Exception e){}
		conn.setRequestProperty("Content-Language","zh-CN");
		conn.setRequestProperty("accept-encoding","gzip,deflate");
		conn.setRequestProperty("Accept-Charset","ISO-8859-1, US-ASCII, UTF-8; Q=0.8, IS0-10646-UCS-2; Q=0.6");
		conn.setRequestProperty("Accept","application/octet-stream, application/vnd.wap.wmlscriptc, text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html, multipart/mixed, */*, text/x-vcard, text/x-vcalendar, image/gif, image/vnd.wap.wbmp");
		conn.setRequestMethod(HttpConnection.GET);//请求方式：GET
		}catch(Exception ex){}
		return conn;
	}
	/**
	 * 播放缓冲区数据
	 */
	public synchronized void startPlay(){
		if(stopped)return;
		playing=true;//正在播放
		pausedByUser=false;
		if (player!=null){
			try{player.close();}
			catch(Exception ex){}
			player=null;
			volumeControl=null;
			//音量仍然保留
		}
		ByteArrayOutputStream baos=new ByteArrayOutputStream();//输出流,为播放器提供输入流
		if(baos==null){
			return;
		}
		try{
		// The header is written again because the buffer holds only frames, and the decoder
		// rejects a stream without the header.
		baos.write("#!AMR\n".getBytes());//不写入文件头将解码错误
		byte[] tmpData = null;
		// Only whole frames are taken out. Any partial frame at the end stays in the buffer for
		// the next round.
		int frameCount=buffer.size() / frameSize;//完整的帧数
		if(frameCount==0){
			playing=false;
			baos.close(); baos=null; return;
		}
		tmpData=new byte[frameCount * frameSize];
		// headPos and startPlayPos record where this play began, so pausePlay can work out how
		// much was really heard.
		headPos=buffer.head();//缓存中当前头部位置
		startPlayPos=playPosition;//开始播放时的时间
		int head=buffer.head();
		int end=buffer.end();
		int size=buffer.size();
		int free=buffer.free();
		if(tmpData==null){
			log("获取播放数据长度："+tmpData.length+
			"  head:"+head+"  end:"+end+"  size:"+size+"  free:"+free+
			" tmpData=null");
			baos.close(); baos=null; return;
		}
		buffer.read(tmpData,frameCount * frameSize);//强制读取所有数据
		int frameStart=0;//位置
		// Finds the first offset where the mode byte appears twice, one frame apart, and treats it
		// as the start of a frame. Bytes before it are dropped. If no such pair exists, frameStart
		// stays 0 and everything is played.
		for(int i=0;i<tmpData.length-frameSize;i++){
			if(tmpData[i]==(byte)codecMode && tmpData[i+frameSize]==(byte)codecMode)
			{
				frameStart=i;
				break;
			}
		}
		log("获取播放数据长度："+tmpData.length+"  head:"+head+"  end:"+end+"  size:"+size+"  free:"+free+"  pos:"+frameStart);
		if(frameStart>0){
			Utils.print("解释失败的头部数据：");
			for(int i=0;i<frameStart;i++)
			{
				Utils.print(" "+tmpData[i]);
			}
			System.out.println();
		}
		baos.write(tmpData,frameStart,tmpData.length-frameStart);//写入有效数据
		tmpData=null;
		}catch(Exception ex){
		log("OnLinePlay:startPlay()->baos:"+ex.toString());
		}
		byte[] data=baos.toByteArray();
		try{baos.close();}catch(Exception ex){}baos=null;
		// Fewer bytes than the header plus one frame is not worth handing to a player.
		if(data==null || data.length<(6+frameSize)){
			playing=false;
		return;}
		ByteArrayInputStream inputStream=new ByteArrayInputStream(data);
		byte[] tmpData=null;
		if(inputStream==null){
			playing=false;
			System.gc();
			return;
		}
		try{
		String type="audio/amr";
		if(audioFormat.equals("amr")) type="audio/amr";
		else if(audioFormat.equals("wav")) type="audio/x-wav";
		else if(audioFormat.equals("mid")) type="audio/midi";
		player=Manager.createPlayer(inputStream,type);
		try{inputStream.close();}catch(Exception ex){}inputStream=null;
		if(player==null){
			playing=false;
			System.gc();
			return;
		}
		player.addPlayerListener(this);
		player.realize();
		player.prefetch();
		player.start();
		playing=true;//正在播放
		buffering=false;//缓冲完成
		//播放进度定时器（百毫秒为单位）
		if(progressTimer==null){
			progressTimer=new Timer();
			progressTimer.schedule(
			new ProgressTask(this),//定时任务
			100,//延迟
			100//周期，时间间隔
			);
		}
		if(canvas instanceof ChapterPage){
			((ChapterPage)canvas).setPlaying(true);
		}
		try{
		volumeControl=(VolumeControl)player.getControl("VolumeControl");
		// The volume is kept in a field and applied again to each new player, because every
		// restart makes a new Player.
		if(volumeControl!=null){volumeControl.setLevel(volume);}
		}
		catch(Exception ex){
			log("OnLinePlay:startPlay()->VolumeControl:"+ex.toString());
		}
		}catch(Exception ex){
			playing=false;
			if (player!=null){
				try{player.close();}catch(Exception ex2){}
			}//end if(player!=null)
			player=null;
			System.out.println();
			Utils.print("头部：");
			if(tmpData!=null)
			{
				for(int i=6;i<6+frameSize;i++)
				{
					Utils.print(" "+tmpData[i]);
				}
				System.out.println();
				Utils.print("尾部：");
				for(int i=tmpData.length-frameSize;i<tmpData.length;i++)
				{
					Utils.print(" "+tmpData[i]);
				}
				System.out.println();
			}else{
			log("tmpData is null!");
			}
		}//end try{}catch{}
		if(tmpData!=null)tmpData=null;
		try{if(inputStream!=null)inputStream.close();}catch(Exception ex2){}
		inputStream=null;
		canvas.repaint(areaX,areaY,areaWidth,areaHeight);
		System.gc();
	}
	/**
	 * 暂停播放
	 */
	public void pausePlay()
	{
		if(player!=null)
		{
			playing=false;
			pausedByUser=true;//被用户暂停
			try{player.close();}catch(Exception ex){}player=null;//关闭播放器
			volumeControl=null;
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
			int head=buffer.head();
			//按已播放时间退回未播放的数据
			int unplayedBytes=buffer.distance(headPos,head) - 
			(int)((playPosition-startPlayPos)/20)*frameSize;
			buffer.moveBack(unplayedBytes,frameSize);
			if(canvas instanceof ChapterPage)((ChapterPage)canvas).setPlaying(false);
		}
	}
	/**
	 * 后退
	 */
	public void rewind(){
		if(player==null) return;
		playing=false;
		pausedByUser=true;
			try{
				player.close();
				player.deallocate();
			}catch(Exception ex){}
			player=null;
			volumeControl=null;
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
			// Each skip moves one block (blockSeconds seconds of audio), measured in whole frames.
			buffer.moveBack(blockSize,frameSize);
			startPlay();
	}
	/**
	 * 前进
	 */
	public void fastForward(){
		if(player==null) return;
		playing=false;
		pausedByUser=true;
			try{
				player.close();
				player.deallocate();
			}catch(Exception ex){}
			player=null;
			volumeControl=null;
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
			buffer.moveForward(blockSize,frameSize);
			startPlay();
	}
	/**
	 * 读取播放文件的文件头部
	 * @param inputStream 输入流
	 */
	public int readHeader(InputStream inputStream){
		try{
		if(audioFormat.equals("amr"))return readAmrHeader(inputStream);
		else if(audioFormat.equals("wav"))return readWavHeader(inputStream);
		else if(audioFormat.equals("mid"))return readMidHeader(inputStream);
		else return -1;
		}catch(Exception ex)
		{
			return -1;
		}
	}//end readHeader()
	/**
	 * 取得当前数据帧长度
	 */
	public int getFrameSize(){
		return frameSize;
	}
	public void setAmrMode(int amrMode){
		// A zero mode byte leaves codecMode at 0, so the next download reads the header again.
		if(amrMode==0)return;
		codecMode=amrMode;
		// Only these eight mode bytes set a frame size. Any other byte leaves frameSize as it was.
		switch(amrMode){
		case 4:
			frameSize=13 ;
			break;
		case 12:
			frameSize=14 ;
			break;
		case 20:
			frameSize=16 ;
			break;
		case 28:
			frameSize=18 ;
			break;
		case 36:
			frameSize=20 ;
			break;
		case 44:
			frameSize=21 ;
			break;
		case 52:
			frameSize=27 ;
			break;
		case 60:
			frameSize=32 ;
			break;
		default:
			break;
		}//end switch(amrMode)
		
		// One block holds blockSeconds seconds of audio at 50 frames per second. For example, with
		// frameSize 13 and blockSeconds 4, 13*50*4 gives 2600 bytes, and the ring buffer then holds
		// bufferBlocks such blocks.
		blockSize=frameSize * 50 * blockSeconds;//20MS为一个数据帧为 1秒50帧
		// The ring buffer is created only once, on the first mode that is not zero. Later calls
		// change frameSize and blockSize but keep the old capacity.
		if(buffer==null)buffer=new AudioBuffer(bufferBlocks * blockSize);
	}
	/**
	 * 读取Amr文件头部
	 * @param inputStream 输入流
	 * @return 编码模式字节
	 */
	public int readAmrHeader(InputStream inputStream) throws Exception{
		//跳过6字节的文件头，读取编码模式byte
		inputStream.skip("#!AMR\n".length());
		int amrMode=inputStream.read();
		setAmrMode(amrMode);
		return amrMode;//Amr编码类型
	}//end public int readAmrHeader(InputStream inputStream)
	public int readWavHeader(InputStream inputStream) throws Exception{
		//开始读取Riff结构
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		byte[] data=new byte[36];//长36字节
		// The 36-byte RIFF header is followed by a byte-by-byte search for the "data" tag and its
		// 4-byte length. The header bytes themselves are discarded.
		baos.write(data,0,inputStream.read(data,0,36));
		int b=0;//从36字节位置开始查找 dataflag=0x64617461,"data"
		while(true){
			int c=inputStream.read();
			baos.write(c);
			if(c!=0x64)continue;
			c=inputStream.read();
			baos.write(c);
			if(c!=0x61)continue;
			c=inputStream.read();
			baos.write(c);
			if(c!=0x74)continue;
			c=inputStream.read();
			baos.write(c);
			if(c!=0x61)continue;
			else{
				baos.write(data,0,inputStream.read(data,0,4));
				data=null;
				byte[] temp=baos.toByteArray();
				baos.close();baos=null;
				temp=null;
				b=-1;
			break;}
		}
		// These formats replace blockSize with a fixed block size instead of one based on frames.
		blockSize=51200;
		return b;
	}//end public int readWavHeader(InputStream inputStream)
	public int readMidHeader(InputStream inputStream) throws Exception{
		blockSize=3 * 2048;
		return -1;
	}//end public int readMidHeader(InputStream inputStream)
	/**
	 * Media Player Listener.
	 */
	public void playerUpdate(Player player,String event,Object eventData)
	{
		// Events that arrive after stop or a user pause are ignored, so a closed player cannot
		// restart playback.
		if (stopped||pausedByUser) return;
		// Events from a player that has already been replaced only close that old player.
		if(player!=this.player){
			try{if(player!=null){player.close();}
			}catch(Exception ex){}
			return;
		}
		if(event==PlayerListener.CLOSED||event==PlayerListener.STOPPED) {
			playing=false;
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
		}else if(event==PlayerListener.STARTED) {
			playing=true;//正在播放
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
		}else if(event==PlayerListener.ERROR || event==PlayerListener.END_OF_MEDIA) {
			if(canvas instanceof ChapterPage && event==PlayerListener.END_OF_MEDIA) ((ChapterPage)canvas).setPlaying(false);
			playing=false;
			
			try{
			if(this.player!=null){this.player.close();}
			}catch(Exception ex){}
			this.player=null;
			
			try{
				// At the end of one chunk, any whole frame left in the buffer is played at once.
				// Otherwise the player closes if the whole file has been requested, or it shows
				// buffering until ProgressTask fetches more.
				if(buffer.size()>=frameSize)
				{
					startPlay();
				}else {
					if(endPos>=fileSize)
					{
						hidden=true;//已关闭
						controller.onCommand("关闭");
					}else{
						buffering=true;//正拖放中
					}
				}
			}catch(Exception ex){}
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
		}
	}//end public void playerUpdate(Player player,String event,Object eventData)
	
	/**
	 * 播放器响应事件
	 */
	protected boolean handleKeyAction(int keyCode)
	{
		boolean retValue=false;
		int i=0;
		try
		{
			i = canvas.getGameAction(keyCode);
		} catch(Exception e){}
		if(i==Settings.KEY_UP){
			retValue=menuUp();			
		}
		else if(i==Settings.KEY_DOWN){
			retValue=menuDown();		
		}else if(i==Settings.KEY_LEFT){
			retValue=lowerVolume();	
		}else if(i==Settings.KEY_RIGHT){
			retValue=raiseVolume();	
		}else if(i==Settings.KEY_FIRE){//中间键
			retValue=menuSelect();
		}else if((i>0?i:keyCode)==Settings.KEY_SOFT_LEFT){//左功能键
			retValue=toggleMenu();
		}else if((i>0?i:keyCode)==Settings.KEY_SOFT_RIGHT){//右功能键
			retValue=closeMenu();
		}
		else if((i>0?i:keyCode)==Settings.KEY_POUND){
			hide();
			retValue=true;
		}else if(i==Settings.KEY_STAR){
		}
		return retValue;
	}// end protected boolean handleKeyAction(int keyCode)
	protected boolean handlePointer(int x, int y) {
		boolean b=false;
		// The hit zones follow the layout in paintControls: option button, then back, play and
		// forward. They depend on the iconGap from the last paint.
		if (x>areaX && x<areaX+areaWidth && y>areaY && y<areaY+areaHeight) {
			if ( x<areaX+optionButton.getWidth()+iconGap && x>areaX+iconGap ) {
				toggleMenu();
			}else if ( x>areaX+areaWidth-font.stringWidth("返回")-iconGap) {
				closeMenu();
			}else if(!buffering){
				if(x>areaX + optionButton.getWidth() + 2*iconGap && 
				x<areaX + optionButton.getWidth() + 2*iconGap + backwardButton.getWidth()) {
					lowerVolume();
				}else if(x>areaX + optionButton.getWidth() + 2*iconGap + backwardButton.getWidth() && 
				x<areaX + optionButton.getWidth() + 2*iconGap + backwardButton.getWidth()+ playButton.getWidth()) {
					menuSelect();//播放
				}else if(x>areaX + optionButton.getWidth() + 2*iconGap + backwardButton.getWidth()+ playButton.getWidth() &&
				x<areaX + optionButton.getWidth() + 2*iconGap + backwardButton.getWidth()+ playButton.getWidth()+ forwardButton.getWidth()) {
					raiseVolume();
				}
			}
			b=true;
		}else if (menuOpen) {
			if (x>menuBox.x && x<menuBox.x+menuBox.width && y>menuBox.y && y<menuBox.y+menuBox.height) {
				// Maps the tap to a row and adds menuTop, because the list may be scrolled.
				int i=(y-menuBox.y)/itemHeight;
				menuIndex=menuTop+i;
				canvas.repaint(menuBox.x, menuBox.y, menuBox.width, menuBox.height);
				// The brief pause lets the highlighted row show before the action runs.
				try{Thread.sleep(100);}catch(Exception ex){}
				menuSelect();
				b=true;
			}else {
				menuOpen=false;
				menuIndex=0;
				menuTop=0;
				canvas.repaint();
			}
		}// end if...
		return b;
	}// end protected boolean handlePointer(int x, int y) 
	//事件
	public boolean menuUp(){
		if(!menuOpen) return false;
			if(menuIndex>0){
				if(menuIndex>menuTop){
					menuIndex--;
				}else {
					if(menuTop>0){
						menuTop--;
						menuIndex--;
					}
				}
				canvas.repaint(menuBox.x, menuBox.y, menuBox.width, menuBox.height);
			}
			return true;
	}//end public boolean menuUp()
	
	public boolean menuDown(){
		if(!menuOpen) return false;
			if(menuIndex<menuItems.length-1){
				menuIndex++;
				// Scrolls when the selection moves below the last row that fits in menuBox.
				if(menuIndex>=menuTop+menuBox.height/itemHeight) {
					menuTop++;
				}
				canvas.repaint(menuBox.x, menuBox.y, menuBox.width, menuBox.height);
			}
			return true;
	}//end public boolean menuDown()
	
	public boolean lowerVolume(){
		if(volumeControl!=null)decreaseVolume();
			return true;
	}//end public boolean lowerVolume()

	public boolean raiseVolume(){
		if(volumeControl!=null)increaseVolume();
			return true;
	}//end public boolean raiseVolume()
	
	public boolean menuSelect(){
		if(!menuOpen){
			if(playing){
				pausePlay();
			}
			else{
				startPlay();
			}
			canvas.repaint(areaX,areaY,areaWidth,areaHeight);
			return true;
		}//end if
		// Items are matched by their label text. Both toggling entries rewrite their own label,
		// and paintControls sets the label of item 1 to either play or pause.
		if (menuItems[menuIndex].equals("隐藏")){
			hide();
		} else if (menuItems[menuIndex].equals("播放")){
			startPlay();
		} else if (menuItems[menuIndex].equals("同步听词")){
			wordSync=true;
			menuItems[menuIndex]="隐藏听词";
		} else if (menuItems[menuIndex].equals("隐藏听词")){
			wordSync=false;
			menuItems[menuIndex]="同步听词";
		} else if (menuItems[menuIndex].equals("快进")){
			fastForward();
		} else if (menuItems[menuIndex].equals("快退")){
			rewind();
		} else if (menuItems[menuIndex].equals("暂停")){
			pausePlay();
		} else if (menuItems[menuIndex].equals("音量(+)")){
			increaseVolume();
		} else if (menuItems[menuIndex].equals("音量(-)")){
			decreaseVolume();
		} else if (menuItems[menuIndex].equals("关闭")){
			hidden=true;//已关闭
			controller.onCommand("关闭");
		}
		menuOpen = false;
		menuIndex=0;
		menuTop=0;
		canvas.repaint();
		return true;
	}//end public boolean menuSelect()
	
	/**
	 * 增加音量
	 */
	public boolean increaseVolume(){
		boolean b=false;
		if (this.volumeControl!=null){ 
			// The volume moves in steps of 5 and is clamped to 0..100, the range VolumeControl
			// accepts.
			volume+=5;
			if (volume>100) {volume=100;}
			volumeControl.setLevel(volume);//设置音量
			b=true;
		}
		return b;
	}
	/**
	 * 减少音量
	 */
	public boolean decreaseVolume(){
		boolean b=false;
		if (volumeControl!=null){ 
			volume-=5;
			if (volume<0) {volume=0;}
			volumeControl.setLevel(volume);
			b=true;
		}
		return b;
	}
	public boolean toggleMenu(){
			menuOpen = !menuOpen;
			canvas.repaint();
			return true;
	};
	public boolean closeMenu(){
		if(menuOpen){
			menuOpen=false;
			canvas.repaint();
		}
		return true;
	};
	
	/**
	 * 画播放器
	 */
	protected void paintControls(Graphics g,long time)
	{
		int x=areaX;
		int y=areaY;
		Font originFont=g.getFont();
		int originColor=g.getColor();
		int originClipX=g.getClipX();
		int originClipY=g.getClipY();
		int originClipWidth=g.getClipWidth();
		int originClipHeight=g.getClipHeight();
		g.setFont(font);
		g.setClip(areaX,areaY,areaWidth,areaHeight);
		//画背景图片
		Utils.drawImage(g,playBgImage, areaX, areaY, areaWidth, areaHeight,Graphics.TOP|Graphics.LEFT);
		// The gap is a third of the background height. It shrinks when the four icons, four gaps
		// and a 25-pixel margin are wider than the area, but never below 2.
		iconGap=playBgImage.getHeight()/3;//图标左右间隔
		
		if(4*iconGap+optionButton.getWidth()+backwardButton.getWidth()+playButton.getWidth()+forwardButton.getWidth() + 25>areaWidth){
			iconGap=(areaWidth-25-(optionButton.getWidth()+backwardButton.getWidth()+playButton.getWidth()+forwardButton.getWidth()))/4;
			if(iconGap<2) iconGap=2;//间隔最小2
		}
		//画按钮图标
		x=areaX+iconGap;
		y=areaY+(areaHeight-optionButton.getHeight())/2;
		g.drawImage(optionButton, x, y, Graphics.LEFT|Graphics.TOP);
		if ( buffering  ) {
			String status="缓冲中";
			int w=areaX+optionButton.getWidth()+2*iconGap + (areaWidth-(optionButton.getWidth()+2*iconGap)- g.getFont().stringWidth(status))/2;
			int h=areaY + (areaHeight-g.getFont().getHeight()) /2;
			// From zero to four dots, cycling with the time passed in by the caller.
			int t=(int)(time % 5);
			for (int i=0;i<t;i++) status=status+".";
			g.setColor(0xffffff);
			g.drawString(status, w,h, Graphics.LEFT|Graphics.TOP);
		}else {
			x=x+optionButton.getWidth()+iconGap;
				if ( !playing) {
					menuItems[1]="播放";
				}else {
					menuItems[1]="暂停";
				}
				int h=areaY + (areaHeight-progressBarImage.getHeight()) /2;
				//----画播放进度-----
				int w2=areaWidth-iconGap-x;//playProgress的宽度
				Utils.drawImage(g,progressBarImage, x, h, w2, progressBarImage.getHeight(),Graphics.TOP|Graphics.LEFT);
				if(duration>0){
					// Progress width is playPosition/duration scaled to the bar width. For
					// example, 30000 ms of 120000 ms on an 80-pixel bar gives 20.
					int w=(int)(playPosition*w2/duration);
					if(w>0){
						// A bar shorter than the image is drawn from its left, middle and right
						// thirds, each clipped, so the rounded ends are kept.
						if(w<progressImage.getWidth()){
							//进度短于进度图片时，分左、中、右三段绘制
							int w3=progressImage.getWidth()/3;
							int h3=progressImage.getHeight();
							int absX=0;
							int absY=0;
							int absX2=x;
							int absY2=h;
							int absW=w3;
							int absH=h3;
							
							g.setClip(x, h, w/3+w%3, h3);
							g.drawRegion(progressImage,
							absX,absY,absW,absH,
							Sprite.TRANS_NONE,
							x,h,
							Graphics.TOP|Graphics.LEFT);
							absX=w3;
							absX2=x+(w-w3)/2;
							g.setClip(x+w/3, h, w/3+w%3, h3);
							g.drawRegion(progressImage,
							absX,absY,absW,absH,
							Sprite.TRANS_NONE,
							absX2,absY2,
							Graphics.TOP|Graphics.LEFT);
							absX=2*w3;
							absX2=x+w-w3;
							g.setClip(x+w*2/3, h, w/3+w%3, h3);
							g.drawRegion(progressImage,
							absX,absY,absW,absH,
							Sprite.TRANS_NONE,
							absX2,absY2,
							Graphics.TOP|Graphics.LEFT);
						}
						else{
							Utils.drawImage(g, progressImage, x, h, w, progressImage.getHeight(),Graphics.TOP|Graphics.LEFT);
						}
					}//end if(w>0)					
				} // end if(duration>0)
	    }
	    if(menuOpen){
			int maxWidth=0;
			for(int i=0;i<menuItems.length;i++){
				if(g.getFont().stringWidth(menuItems[i])>maxWidth)
					maxWidth=g.getFont().stringWidth(menuItems[i])+10;//字体大小
			}
	    	int menuHeight=menuItems.length*itemHeight;
			// The menu height is cut to whole rows so it fits above the player bar.
			if(menuHeight>canvas.getHeight() - playBgImage.getHeight())
			{
				menuHeight=(canvas.getHeight() - playBgImage.getHeight())/itemHeight*itemHeight;
			}
	    	// menuBox is computed on the first paint with the menu open and kept until stop(). The
	    	// menu opens upward from the player area.
	    	if(menuBox==null)menuBox=new Rect(areaX+4, areaY-menuHeight, maxWidth, menuHeight);
			g.setClip(menuBox.x, menuBox.y, menuBox.width+1, menuBox.height+1);
			g.setColor(0xffffff);
			g.fillRoundRect(menuBox.x, menuBox.y, menuBox.width, menuBox.height, 6, 6);
			g.setColor(0x0);
			g.drawRoundRect(menuBox.x, menuBox.y, menuBox.width, menuBox.height, 6, 6);
			int itemY=menuBox.y;//第1个菜单项坐标
			for(int i=menuTop;i<menuItems.length;i++){
				g.setColor(0x0);
				if(i==menuIndex){
					g.setColor(0xbad3fc);
					g.fillRoundRect(menuBox.x+2, itemY+1, menuBox.width-4, itemHeight-2, 12, 12);
					g.setColor(0xff0000);
				}
				g.drawString(menuItems[i], menuBox.x+6, itemY+2, Graphics.LEFT|Graphics.TOP);
				itemY=itemY+itemHeight;
			}
	    }//end if...	 
	    g.setFont(originFont);
	    g.setColor(originColor);
	    // The caller's font, color and clip are restored, because this draws into a shared
	    // Graphics.
	    g.setClip(originClipX, originClipY, originClipWidth, originClipHeight);
	}// end void paintControls(Graphics g,long time)
	/**
	 * 拖放TimerTask
	 */
	private class ProgressTask extends TimerTask{
		private Runnable fetchTask;//缓冲池拖放时调用
		public ProgressTask(Runnable fetchTask){this.fetchTask=fetchTask;}
		public void run(){
			if(stopped)return;//已停止
			if (playing && player!=null && (playPosition<duration))playPosition=playPosition+110;
			// Restarts playback when a whole frame is waiting and the user has not paused. Otherwise
			// it starts a new download once a whole block is free, the previous fetch has finished,
			// and the file is not yet fully requested.
			if(!playing && buffer.size()>=frameSize && !pausedByUser){
				startPlay();
			}else if(buffer.free()>=blockSize && fetchDone && endPos<fileSize){
				//缓冲区有空余时重新启动下载线程
				playThread=null;
				playThread=new Thread(fetchTask);
				playThread.start();
			}
		}//end public void run()
	}//end private class ProgressTask extends TimerTask{

}//end class
