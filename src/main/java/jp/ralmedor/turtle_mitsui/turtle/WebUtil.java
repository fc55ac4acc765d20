package jp.ralmedor.turtle_mitsui.turtle;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

public class WebUtil {
    /**
     * Utility for post request and connect web api
     *
     * execute with POST to web api using http client
     */
    public static String postExecute(String strUrl, String postData) {
        // Returned unchanged on a bad URL or I/O error, so a failure yields an empty string.
        String resultStr = "";
        HttpURLConnection connection;
        try {
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Request method of POST (here is where data delivered)
            connection.setRequestMethod("POST");

            // Get Cookie information specified as a HTTP header
            String cookie = CookieManager.getInstance().getCookie(Const.DOMAIN);
            // Sends the CookieManager cookies stored for DOMAIN with this request.
            connection.addRequestProperty("Cookie", cookie);

            // send data set to PrintWriter
            connection.setFixedLengthStreamingMode(postData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // PrintWriter encodes with the default charset, the same one used for the fixed length
            // above, so declared and sent byte counts match.
            PrintWriter out = new PrintWriter(connection.getOutputStream());

            out.print(postData);
            out.close();
            Scanner s = new Scanner(connection.getInputStream());
            while (s.hasNextLine()) {
                // Lines are joined without separators, so line breaks in the response are dropped.
                resultStr += s.nextLine();
            }
            s.close();

        } catch (MalformedURLException e) {
            Log.d("postExecute", e.toString());
        } catch (IOException e) {
            Log.d("postExecute", e.toString());
        }
        return resultStr;
    }
}
