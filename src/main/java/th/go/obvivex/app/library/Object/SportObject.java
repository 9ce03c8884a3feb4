/*
 * Holds the request fields for sport queries, filled through setters and turned into JSON by Gson
 * in the list fragment. Gson reads the private fields directly, so the JSON keys follow the field
 * names, such as allId, language and view, and not accessor names like setAllid or getLang.
 */
package th.go.obvivex.app.library.Object;

public class SportObject {

    /**
     * The String fields are null until set; renaming any of them changes the JSON key sent to the
     * server.
     */
    private String  language,
                    refer,
                    stadium,
                    medal,
                    cid, allId, round, view, sport_cid, searchText,
                    search_abt, date;

    /**
     * Boxed Integers, so fields never set stay null; a default Gson leaves null fields out, so the
     * list screen's request carries only allId, start and rows.
     */
    private Integer id, rows, start;

    private String  filter_date, filter_cid, filter_gov,
                    filter_round, filter_stadium, finish;

    public String getFinish() {
        return finish;
    }

    public void setFinish(String finish) {
        this.finish = finish;
    }

    public String getFilter_date() {
        return filter_date;
    }

    public void setFilter_date(String filter_date) {
        this.filter_date = filter_date;
    }

    public String getFilter_cid() {
        return filter_cid;
    }

    public void setFilter_cid(String filter_cid) {
        this.filter_cid = filter_cid;
    }

    public String getFilter_gov() {
        return filter_gov;
    }

    public void setFilter_gov(String filter_gov) {
        this.filter_gov = filter_gov;
    }

    public String getFilter_round() {
        return filter_round;
    }

    public void setFilter_round(String filter_round) {
        this.filter_round = filter_round;
    }

    public String getFilter_stadium() {
        return filter_stadium;
    }

    public void setFilter_stadium(String filter_stadium) {
        this.filter_stadium = filter_stadium;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAllid() {
        return allId;
    }

    /**
     * Writes allId, which the list fragment fills with a comma-separated id string such as "12,7".
     */
    public void setAllid(String allId) {
        this.allId = allId;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getStadium() {
        return stadium;
    }

    public void setStadium(String stadium) {
        this.stadium = stadium;
    }

    public String getMedal() {
        return medal;
    }

    public void setMedal(String medal) {
        this.medal = medal;
    }

    /**
     * Accessors named lang map to the language field, so the JSON key is language.
     */
    public String getLang() {
        return language;
    }

    public void setLang(String language) {
        this.language = language;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public Integer getStart() {
        return start;
    }

    /**
     * The list fragment sets start from its page counter: 0 for the first page and one more for
     * each loaded page.
     */
    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getRows() {
        return rows;
    }

    /**
     * rows is the page size; the list fragment sets it to 10.
     */
    public void setRows(Integer rows) {
        this.rows = rows;
    }

    /**
     * getViews and setViews use the field view, so the key is view.
     */
    public String getViews() {
        return view;
    }

    public void setViews(String views) {
        this.view = views;
    }

    public String getSportCid() {
        return sport_cid;
    }

    public void setSportCid(String sport_cid) {
        this.sport_cid = sport_cid;
    }

    public String getSearch_abt() {
        return search_abt;
    }

    public void setSearch_abt(String search_abt) {
        this.search_abt = search_abt;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
