/*
 * A book row that also serves as one favorites record. setBookInfo fills the display fields and
 * the row text. read and write move the same seven book fields in one fixed order. saveFavorite
 * appends the reading progress after those fields and stores the whole record in the favorites
 * RecordStore, replacing the record whose id matches. Because read consumes exactly what write
 * produces, the progress fields at the end are simply left unread when saved records are scanned.
 */
package belsanix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

//列表中的一行：书，也是收藏夹的一条记录
public class BookItem extends ChapterItem {
    public String label = "";
    public String writer = "";
    public String picPath = "";
    public int labelColor;
    public int clicks;
    // 阅读进度：pageNumber为0时收藏的是书的页面
    public int chapterId;
    public int pageNumber;
    public String chapterTitle = "";
    public int offset;

    public BookItem() {
        super(0, 0, 0, 0);
    }

    public BookItem(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public void setBookInfo(String id, int index, int labelColor, String label, String name,
            String writer, String picPath, int clicks) {
        setItem(id, index, labelColor, name);
        this.labelColor = labelColor;
        this.writer = writer;
        this.picPath = picPath;
        this.clicks = clicks;
        this.label = label;
        // The row text joins name and label with a space, so name A and label B give "A B";
        // setText can replace it later without touching label.
        text = name + " " + label;
    }

    //收藏夹中的一行只显示这段文字，书的标签不变
    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setProgress(int chapterId, int pageNumber, String chapterTitle, int offset) {
        this.chapterId = chapterId;
        this.pageNumber = pageNumber;
        this.chapterTitle = chapterTitle;
        this.offset = offset;
    }

    public void read(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the reads follow write's order: id,
        // labelColor, label, name, writer, picPath, clicks. Index is reset to 0, and labelColor
        // also becomes the row color through setItem.
        setBookInfo(in.readUTF(), 0, in.readInt(), in.readUTF(), in.readUTF(), in.readUTF(),
                in.readUTF(), in.readInt());
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(id);
        out.writeInt(labelColor);
        out.writeUTF(label);
        out.writeUTF(name);
        out.writeUTF(writer);
        out.writeUTF(picPath);
        out.writeInt(clicks);
    }

    /**
     * Stores this book with its progress in the favorites; a book already there has its record
     * replaced.
     */
    public boolean saveFavorite() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            write(dos);
            // Progress follows the book fields, so read can still parse a saved record without
            // knowing about progress.
            dos.writeInt(chapterId);
            dos.writeInt(pageNumber);
            dos.writeUTF(chapterTitle);
            dos.writeInt(offset);
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(Globals.favoritesStoreName, true);
            int found = 0;
            // IDs are tried from 1 up to getNextRecordID. A deleted or unreadable ID throws and is
            // skipped by the inner catch, and the loop stops at the first record whose id matches.
            for (int i = 1; i < rs.getNextRecordID() && found == 0; i++) {
                try {
                    BookItem saved = new BookItem();
                    saved.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(i))));
                    if (saved.id.equals(id)) {
                        found = i;
                    }
                } catch (Exception e) {
                }
            }
            if (found > 0) {
                // Replacing keeps one record per book, so only the latest progress is kept.
                rs.setRecord(found, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            // Any failure, including failure to open the store, gives false, which callers pass to
            // BookPage.showSaved to show the failure alert.
            return false;
        }
    }
}
