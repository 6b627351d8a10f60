/*
 * Record of how often an app section was used: a section id, a section name and a count, plus an
 * int id. Fourteen ID_ constants hold section codes and fourteen AC_ constants hold section name
 * strings; the class itself never links the two sets, so callers choose which pair to store in
 * appColumnId and appColumnName.
 */
package com.android.model;

/**
 *
 * 用户行为
 *
 */
public class UserAction {

    // id
    private int id;

    private String appColumnId;

    private String appColumnName;

    /**
     * Usage count for the section; starts at 0 and changes only through setCount.
     */
    private int count;

    // 板块Id
    public static final String ID_QUICK = "NMC001";

    public static final String ID_MAINTAIN = "NMC002";

    public static final String ID_MANUAL = "NMC003";

    public static final String ID_VEDIO = "NMC004";

    public static final String ID_CARCLASS = "NMC005";

    public static final String ID_EMERGENCY = "NMC006";

    public static final String ID_CHOOSECAR = "NMC007";

    public static final String ID_SETTING = "NMC008";

    public static final String ID_ACCOUNT = "NMC009";

    public static final String ID_FEEDBACK = "NMC010";

    public static final String ID_USERMSG = "NMC011";

    public static final String ID_DOWNLOAD = "NMC012";

    public static final String ID_COLLECTION = "NMC013";

    /**
     * The only code outside the NMC001 to NMC013 numbering.
     */
    public static final String ID_AR = "NMC_AR";

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints all four instance fields.
        return "UserAction [id=" + id + ", appColumnId=" + appColumnId
                + ", appColumnName=" + appColumnName + ", count=" + count + "]";
    }

    // 板块名称
    public static final String AC_QUICK = "quick";

    /**
     * This name and the ones through AC_EMERGENCY, together with AC_QUICK, equal
     * PersonalCollection's DIR_ strings.
     */
    public static final String AC_MAINTAIN = "maintain";

    public static final String AC_MANUAL = "manual";

    public static final String AC_VIDEO = "video";

    public static final String AC_CLASS = "carclass";

    public static final String AC_EMERGENCY = "emergency";

    public static final String AC_CHOOSECAR = "choosecar";

    /**
     * Value is "acount" as written; stored data must use this exact spelling to match.
     */
    public static final String AC_ACCOUNT = "acount";

    public static final String AC_FEEDBACK = "feedback";

    public static final String AC_SETTING = "setting";

    public static final String AC_USERMSG = "usermsg";

    public static final String AC_DOWNLOAD = "download";

    public static final String AC_COLLECTION = "collection";

    public static final String AC_AR = "AR";

    public int getId() {
        return id;
    }

    public void setAppColumnId(String appColumnId) {
        this.appColumnId = appColumnId;
    }

    public String getAppColumnId() {
        return appColumnId;
    }

    public void setAppColumnName(String appColumnName) {
        this.appColumnName = appColumnName;
    }

    public String getAppColumnName() {
        return appColumnName;
    }

    /**
     * Stored as given with no range check.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
