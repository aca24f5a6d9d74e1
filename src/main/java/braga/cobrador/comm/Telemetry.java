/*
 * Builds a Telemetria record stamped with the current time and sends it through
 * CobradorApiClient.telemetry. The record holds either the given text or a message followed by a
 * stack trace.
 */
package braga.cobrador.comm;

import braga.cobrador.model.Telemetria;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Telemetry {

    public static void telemetry(String zawartosc) {
        Telemetria telemetria = new Telemetria();
        // The epoch millis serve as the id, and dataDodania formats the same instant in the
        // device's default time zone.
        telemetria.idMobiDevice = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        telemetria.dataDodania = sdf.format(new Date(telemetria.idMobiDevice));
        telemetria.zawartosc = zawartosc;

        CobradorApiClient apiClient = new CobradorApiClient();
        apiClient.telemetry(telemetria);
    }

    public static void telemetryException(String tresc, Throwable t) {
        Telemetria telemetria = new Telemetria();
        telemetria.idMobiDevice = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        telemetria.dataDodania = sdf.format(new Date(telemetria.idMobiDevice));

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // The stack trace follows tresc with no separator.
        telemetria.zawartosc = tresc + sw.toString();

        CobradorApiClient apiClient = new CobradorApiClient();
        apiClient.telemetry(telemetria);
    }

}
