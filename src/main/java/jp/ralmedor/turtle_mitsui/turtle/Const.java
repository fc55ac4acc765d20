package jp.ralmedor.turtle_mitsui.turtle;

/**
 * set const variable for this app
 *
 */
public class Const {
    /**
     * Database setting
     */
    public static String DATABASE_NAME = "turtle2mitsui.db";

    /**
     * WebAPI setting
     */
    public static String DOMAIN = "https://app.example/front/";
    /**
     * API endpoint on the same host as DOMAIN, whose cookies WebUtil sends.
     */
    public static String TURTLE_API_URL = "https://app.example/front/private/Walk/Index.aspx";
}
