/*
 * Reads query parameters out of a list URL by plain string search, and builds the same URL with
 * the page number raised by one.
 */
package belsanix;

//列表地址：categoryid为-1时是书库，否则是该书的章节
public class Category {
    public String categoryId;
    private String url;

    public Category(String url) {
        this.url = url;
        categoryId = getParameter("categoryid");
    }

    //同一地址，page加一
    public String nextPageUrl() {
        String page = getParameter("page");
        int start = valueStart("page");
        // Only the page value is replaced, so ...?categoryid=5&page=3 becomes ...&page=4. A URL
        // without a numeric page makes parseInt throw.
        return url.substring(0, start) + (Integer.parseInt(page) + 1)
                + url.substring(start + page.length());
    }

    private String getParameter(String name) {
        int start = valueStart(name);
        if (start < 0) {
            return "";
        }
        int end = url.indexOf('&', start);
        return end < 0 ? url.substring(start) : url.substring(start, end);
    }

    private int valueStart(String name) {
        int start = url.indexOf("?" + name + "=");
        if (start < 0) {
            start = url.indexOf("&" + name + "=");
        }
        // Skips the separator, the name and '=', so for ?page=3 the index lands on the 3.
        return start < 0 ? -1 : start + name.length() + 2;
    }
}
