/*
 * A plain data holder for one match row. Each field is set through its setter and read back
 * unchanged by its getter, with no checks or conversion, so a null that is set stays null.
 */
package th.go.obvivex.app.library.Object;

/**
 * One match of a sport programme as the result list shows it: the sport and team, age group,
 * round and line, status, venue with its position, and the start date and time.
 */
public class SportResultObject {
    /**
     * Stays 0 until setId is called, since int fields start at zero.
     */
    private int id;
    private String sport_cid;
    private String sport_tid;
    private String subject;
    private String age;
    private String round;
    private String line;
    private String status_text;
    /**
     * The venue's latitude and longitude are kept as text, as are lng below. A caller that places
     * the venue on a map has to turn them into numbers and handle null or empty values.
     */
    private String lat;
    private String lng;
    private String link;
    private String time;
    private String stadium;
    private String schedule;
    /**
     * Stays 0 until setGroup_view is called.
     */
    private int group_view;
    /**
     * Kept as the exact string it was given; no date format is checked here.
     */
    private String start_datetime;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSport_cid() { return sport_cid; }
    public void setSport_cid(String sport_cid) { this.sport_cid = sport_cid; }
    public String getSport_tid() { return sport_tid; }
    public void setSport_tid(String sport_tid) { this.sport_tid = sport_tid; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getAge() { return age; }
    public void setAge(String age) { this.age = age; }
    public String getRound() { return round; }
    public void setRound(String round) { this.round = round; }
    public String getLine() { return line; }
    public void setLine(String line) { this.line = line; }
    public String getStatus_text() { return status_text; }
    public void setStatus_text(String status_text) { this.status_text = status_text; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public void setLink(String link) { this.link = link; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getStadium() { return stadium; }
    public void setStadium(String stadium) { this.stadium = stadium; }
    public String getSchedule() { return schedule; }
    public void setSchedule(String schedule) { this.schedule = schedule; }
    public void setGroup_view(int group_view) { this.group_view = group_view; }
    public String getStart_datetime() { return start_datetime; }
    public void setStart_datetime(String start_datetime) { this.start_datetime = start_datetime; }
}
