package de.obvenix.epaper.Models;

/**
 * One news ticker entry. moddate is the modification time used for sorting, href the link that
 * opens in the web view, datetime the shown time.
 */
public class TickerModel {
    public String name;
    public int moddate;
    public String href;
    public String date;
    public String time;
    public String datetime;

    public TickerModel() {
        name = "";
        moddate = 0;
        href = "";
        date = "";
        time = "";
        datetime = "";
    }
}
