/*
 * Builds an HTML weather table for a pin code by requesting current weather for that zip code in
 * India, with metric units, from the weather service. It then pulls values out of each response
 * line with plain string searches rather than a JSON parser. Each field is found by its key name,
 * cut at the next comma, split at the colon, stripped of quotes and braces, HTML-escaped and
 * placed in a table row. Any IOException from building the URL, opening the stream or reading it
 * yields "fail". A response with no lines yields an empty string.
 */
package com.fendelia.insat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Holds no state; each call to fetchWeatherHtml opens its own connection and builds its own page.
 */
public class WeatherFetcher {

    /**
     * <p>
     * Method to Fetch Weather information by invoking a API request to
     * openweathermap.org and formatting the result into a HTML chunk
     * 
     * </p>
     * 
     * @param pinCode
     *            The pin code for which the weather information is to be fetched
     * @return This String holds the value of Complete HTML code, or "fail" when
     *         the response could not be read
     */

    protected String fetchWeatherHtml(String pinCode) {

        BufferedReader rd = null;
        String line = null;

        // URL connection to fetch the weather details.
        URL serverAddress = null;

        // Stays empty unless at least one line is read, and is the value returned on success.
        String publishData = "";
        // The pin code is concatenated into the zip parameter ahead of the country code IN;
        // units=Metric is why the rows below are labelled Celsius and meter/sec.
        String weatherURL = "http://api.openweathermap.org/data/2.5/weather?zip="
                + pinCode + ",IN&units=Metric&APPID=YOUR_API_KEY";
        try {
            // Create a URL for the desired page
            serverAddress = new URL(weatherURL);

            // Stylesheets are linked by absolute asset URL, so they resolve without depending on
            // the base URL the page is later loaded with.
            String css = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/animate.css\"/>   <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/climate.css\"/>";
            String tableClass = "class=\"tablec\"";
            String textClass = "class=\"textclass\"";
            // A one-cell page saying data is not available, which is published instead of the
            // table when the extracted description equals "404".
            String errorHtml = "<!DOCTYPE html>"
                    + "<html><head>"
                    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"climate.css\"/>  "
                    + "</head>"
                    + "\t<body class=\"animated fadeIn\" style=\"background-color: #FFFFFF;\">"
                    + "<table  "
                    + tableClass
                    + " style=\"height: 120px; margin-right: auto; margin-left: auto;border-collapse:collapse; border: 1px solid black;\""
                    + "  border=\"1\"  width=\"310\" cellspacing=\"0\" cellpadding=\"0\"> "
                    + "<tbody "
                    + textClass
                    + " >"
                    + "  <tr style=\"text-align: center;background-color:#ffffff;\"><td><strong>Data Not Available</strong><br>Please try again in a few minutes</td></tr>"
                    + "\t</tbody>" + "</table>" + "<br>" + "</form>"
                    + "</body></html>";

            // Read the response of the URL instantiated above.
            rd = new BufferedReader(new InputStreamReader(
                    serverAddress.openStream()));

            // Every line read replaces the previously built HTML.
            while ((line = rd.readLine()) != null) {

                int startIndex = 0;
                int valueEndIndex = 0;

                // Find cloud description
                startIndex = line.indexOf("description");
                // For a fragment "description":"haze", startIndex points at the d, and the
                // substring from startIndex + 1 up to the comma gives escription":"haze".
                // Splitting at the colon gives "haze", and removing the quotes leaves haze.
                // Skipping one character of the key does no harm, since only the text after the
                // first colon is kept.
                valueEndIndex = line.indexOf(",", startIndex);
                String value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                // Kept apart so the 404 check below can test the description.
                String cloud = value;
                String rows = "<strong>&nbsp;Cloud&nbsp;</strong></td>"
                        + "\t<td   >&nbsp;" + escapeHtml(value) + "</td>"
                        + "\t</tr>";

                // Find temp
                startIndex = line.indexOf("temp");
                // indexOf returns the first match, so this lands on whichever key containing temp
                // appears first in the line; for example "temp":31.5, yields 31.5 Celsius.
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");

                value += " Celsius";

                rows += "<tr style=\"text-align: left;\" >"
                        + "<td  ><strong>&nbsp;Temperature&nbsp;</strong></td> "
                        + "<td   >&nbsp;"
                        + escapeHtml(value) + "</td>" + "   </tr>";

                // Find pressure
                startIndex = line.indexOf("pressure");
                // For example "pressure":1008, is cut to ressure":1008 and becomes 1008 hPa.
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                value += " hPa";

                rows += "<tr style=\"text-align: left;background-color:#f1f1f1;\">"
                        + "<td  ><strong>&nbsp;Pressure &nbsp; &nbsp; </strong></td>"
                        + "<td   >&nbsp;" + escapeHtml(value) + "</td>"
                        + "\t</tr>";

                // Find humidity
                startIndex = line.indexOf("humidity");
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                value += " %";
                rows += "<tr style=\"text-align: left;\">"
                        + "<td   ><strong>"
                        + "&nbsp;Humidity&nbsp;</strong></td>"
                        + "\t<td   >&nbsp;"
                        + escapeHtml(value) + "</td>" + "\t</tr>";

                // Find lowest temp
                startIndex = line.indexOf("temp_min");
                // The searches for temp_min and temp_max land on those exact keys, because the
                // shorter key temp is not a match for them.
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                value += " Celsius";

                rows += "<tr style=\"text-align: left;background-color:#f1f1f1;\">"
                        + "\t<td  ><strong>"
                        + "&nbsp;Min. Temp.&nbsp;</strong></td>"
                        + "\t<td   >&nbsp;"
                        + escapeHtml(value) + "</td>" + "\t</tr>";

                // Find highest temp
                startIndex = line.indexOf("temp_max");
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                value += " Celsius";

                rows += "<tr style=\"text-align: left;\">"
                        + "<td  ><strong>"
                        + "&nbsp;Max. Temp.&nbsp;</strong></td>"
                        + "<td   >&nbsp;"
                        + escapeHtml(value) + "</td>" + "\t</tr>";

                // Find wind speed
                startIndex = line.indexOf("speed");
                valueEndIndex = line.indexOf(",", startIndex);
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");

                // The speed is kept in its own variable, and its row is appended after cloudiness,
                // so wind speed is the last table row.
                value += " meter/sec";
                String speed = value;

                // Find cloudiness
                startIndex = line.indexOf("all");
                valueEndIndex = line.indexOf(",", startIndex);
                // Removing braces matters where a value ends an object: "all":40}, is cut to
                // ll":40} and becomes 40 %.
                value = line.substring(startIndex + 1, valueEndIndex);
                value = value.split(":")[1];
                value = value.replace("\"", "");
                value = value.replace("{", "");
                value = value.replace("}", "");
                value += " %";
                rows += "<tr style=\"text-align: left;background-color:#f1f1f1;\">"
                        + "<td   ><strong>"
                        + "&nbsp;Cloudiness&nbsp;</strong></td>" + "<td   >&nbsp;"
                        + escapeHtml(value) + "</td></tr>";

                rows += "\t<tr style=\"text-align: left;\">"
                        + "<td   ><strong>"
                        + "&nbsp;Wind Speed&nbsp;</strong></td>" + "<td   >&nbsp;"
                        + escapeHtml(speed) + "</td></tr>";

                // The error page is chosen first and replaced by the table only when the
                // description is not "404"; the page built from the last line read is the one
                // returned.
                publishData = errorHtml;
                if (!"404".equals(cloud)) {
                    // rows begins with the rest of the first row, so the cell opened just before
                    // it completes the Cloud row.
                    publishData = "<!DOCTYPE html>"
                            + "<html><head>"
                            + css
                            + "</head>"
                            + "\t<body style=\"background-color: #ffffff;\" class=\"animated fadeIn\">"
                            + "   <table  "
                            + tableClass
                            + " style=\"height: 250px; margin-right: auto; margin-left: auto;border-collapse:collapse; border: 1px solid #b3b3b3;\""
                            + "\tborder=\"1\"  width=\"310\" cellspacing=\"0\""
                            + " cellpadding=\"0\"> <tbody "
                            + textClass
                            + " >"
                            + "\t     <tr style=\"text-align: left;background-color:#f1f1f1;width:15%\" >"
                            + "<td >"
                            + rows
                            + "\t</tbody></table><br>"
                            + "</form>" + "</body></html>";
                }
            }

            rd.close();

            // Returns an empty string when the response had no lines, because publishData starts
            // empty.
            return publishData;
        } catch (IOException ex) {
            // Use the IOException class as it covers all the required caught
            // errors.
            ex.printStackTrace();
            // The caller checks for this exact string and loads its error page.
            return "fail";
        }
    }

    /**
     * Replaces the five HTML-special characters with entities so response text appears as text
     * inside the table; for example, a<b becomes a&lt;b. A null argument throws
     * NullPointerException.
     */
    private static String escapeHtml(String text) {
        // The initial capacity equals the input length, which is the output size when nothing
        // needs escaping.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each character is checked on its own, so an ampersand already in the text, as in
            // &lt;, is escaped again to &amp;lt;.
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                // Any other character, including non-ASCII text, is copied unchanged.
                default: sb.append(c);
            }
        }
        // An empty input returns an empty string.
        return sb.toString();
    }

}
