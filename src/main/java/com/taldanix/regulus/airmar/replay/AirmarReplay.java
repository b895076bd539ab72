/*
 * Replays a logged stream of NMEA sentences, from a plain log or a bzip2 archive, through an
 * AirmarWeatherStation so that it recomputes its periodic weather reports offline. main passes a
 * path and two millisecond bounds: setPath picks the input and output files, and setRange puts the
 * bounds in order. process then reads each line, matches four sentence types by regex and feeds
 * the parsed fields, stamped with the logged time, to the station's setters. When the station's
 * report notifier changes, generateReport reads the windowed statistics, formats one CSV line and
 * writes it to the report file and stdout. setPath and setRange must run before process, because
 * processLine unboxes start and stop.
 */
package com.taldanix.regulus.airmar.replay;

import com.taldanix.datarep.FloatValue;
import com.taldanix.regulus.WaveGlider;
import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.ObservableObject;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

public class AirmarReplay {

    private static final String FILENAME_IN = "raw.log";
    private static final String FILENAME_RPT = "processed_rpt.csv";
    private static final String FILENAME_RAW = "processed_raw.csv";
    /**
     * Holds only the time of day and is used for the gust time. Both formats are set to UTC in the
     * constructor.
     */
    private final SimpleDateFormat rptDateFormat = new SimpleDateFormat("HHmmss");
    private final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Expects text of the form CMD","TIME,DATA" and captures the command, a 13-digit millisecond
     * timestamp and the rest of the fields up to the closing quote.
     */
    private final String nmeaString = "(?<CMD>WIMDA|YXXDRB|HCHDG|HCHDT)\",\"(?<TIME>[\\d]{13}),(?<DATA>.*)\"";
    /**
     * A single matcher is reset for each line rather than compiled again, so lines must be
     * processed one at a time.
     */
    private final Matcher nmeaMatcher = Pattern.compile(nmeaString).matcher("");
    private final WaveGlider context = new WaveGlider();
    private final TimeService ts;
    private final AirmarWeatherStation newStation;
    private Path fileIn;
    private Path fileOut;
    /**
     * These are exclusive bounds, and they stay null until setRange is called. When they are
     * equal, no time filtering is done.
     */
    private Long start;
    private Long stop;

    public AirmarReplay() {

        Log log = context.get(Log.class);
        log.logToStdout();
        log.init(null);

        // Time Service
        ts = new TimeService.Default() {
            {
                this.setTag("testTimeService");
            }
        };
        context.injectDependencies(ts);
        ((Service) ts).init();
        ((Service) ts).start();
        ((Service) ts).setVerbose(true);

        // Airmar weather station
        newStation = new AirmarWeatherStation();
        context.injectDependencies(newStation);
        newStation.init();
        newStation.start();
        // Each report time the station publishes becomes one generateReport call.
        newStation.reportNotify().addListener(new ObservableObject.Listener<Long>() {
            @Override
            public void observableChanged(ObservableObject<Long> observable,
                    Long oldValue, Long newValue) {
                generateReport(newValue);
            }

        });

        logDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        rptDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public void setPath(String path) {
        System.out.println("Path: " + path);
        // A path ending in .bz2 is the log itself. Any other path is a folder that holds raw.log.
        // For example, /data/run1 reads /data/run1/raw.log and writes
        // /data/run1/processed_rpt.csv, while /data/run1.bz2 writes its outputs in /data.
        fileIn = path.endsWith(".bz2")
                ? Paths.get(path) : Paths.get(path + "/" + FILENAME_IN);
        String folder = path.endsWith(".bz2") ? String.valueOf(fileIn.toAbsolutePath().getParent()) : path;
        fileOut = Paths.get(folder + "/" + FILENAME_RPT);
        this.newStation.setLog(true);
        try {
            // If this fails, the error is logged and the replay still runs without the raw CSV.
            this.newStation.getServiceLog().logTo(folder + "/" + FILENAME_RAW);
        } catch (IOException ex) {
            Logger.getLogger(AirmarReplay.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setRange(String t0, String t1) {
        // Non-numeric text throws NumberFormatException. Arguments given in reverse order are
        // swapped, so "200","100" gives start 100 and stop 200.
        if (Long.valueOf(t1) > Long.valueOf(t0)) {
            start = Long.valueOf(t0);
            stop = Long.valueOf(t1);
        } else {
            start = Long.valueOf(t1);
            stop = Long.valueOf(t0);
        }
        
    }

    private InputStream getInputStream() throws FileNotFoundException, CompressorException, IOException {
        InputStream fin = Files.newInputStream(fileIn, StandardOpenOption.READ);
        if (fileIn.getFileName().toString().endsWith(".bz2")) {
            try {
                return new CompressorStreamFactory().
                        createCompressorInputStream("bzip2", fin);
            } catch (CompressorException ex) {
                // The raw file stream is closed before rethrowing, because the caller never
                // receives it to close.
                fin.close();
                throw ex;
            }
        }

        return fin;
    }

    /**
     * Process the input file
     */
    public void process() {
        if (this.fileIn != null) {
            // Scanner keeps I/O errors from the stream to itself and just stops at them, so a read
            // failure in mid-file ends the loop quietly instead of reaching the catch.
            try (InputStream fin = this.getInputStream();
                    Scanner sc = new Scanner(fin, "UTF-8");) {
                while (sc.hasNextLine()) {
                    processLine(sc.nextLine());
                }
            } catch (IOException ex) { // CompressorException is an IOException
                System.out.println(ex);
            }
        }
    }

    private void processLine(String line) {
        // find is used rather than matches, so the sentence may sit anywhere inside a longer log
        // line.
        if (nmeaMatcher.reset(line).find()) {
            long time = Long.valueOf(nmeaMatcher.group("TIME"));

            // Check if we are between time of interest
            if (Long.compare(start, stop)==0 || start < time && stop > time) {
                // split keeps empty fields in the middle, so field positions stay fixed. It drops
                // trailing empty fields, and str2flt covers that with its length check.
                String[] data = nmeaMatcher.group("DATA").split(",");
                switch (nmeaMatcher.group("CMD")) {
                    case "YXXDRB":
                        processYxxdr(time, data);
                        break;
                    case "WIMDA":
                        processWimda(time, data);
                        break;
                    case "HCHDG":
                        processHchdg(time, data);
                        break;
                    case "HCHDT":
                        processHchdt(time, data);
                        break;
                }
            }
        }
    }

    private void processYxxdr(long time, String[] data) {
        newStation.setPitch(str2flt(data, 1), time);
        newStation.setRoll(str2flt(data, 3), time);
    }

    private void processWimda(long time, String[] data) {
        // The field is divided by 1000 here and multiplied back by 1000 in generateReport, so a
        // logged 1013.2 is stored as 1.0132 and reported as 1013.2.
        newStation.setPressure(str2flt(data, 1) / 1000f, time);
        newStation.setTemperature(str2flt(data, 3), time);
        newStation.setWindDirection(str2flt(data, 5), time);
        newStation.setWindSpeed(str2flt(data, 7), time);
    }

    private void processHchdg(long time, String[] data) {
        newStation.setHeading(str2flt(data, 1), time);
    }

    /**
     * HCHDT and HCHDG both feed the same heading setter from field 1.
     */
    private void processHchdt(long time, String[] data) {
        newStation.setHeading(str2flt(data, 1), time);
    }

    /**
     * A missing or empty field gives NaN. Text that isn't numeric throws NumberFormatException,
     * which process does not catch.
     */
    private float str2flt(String[] data, int index) {
        if (data.length != 0 && index < data.length && !data[index].isEmpty()) {
            return Float.valueOf(data[index]);
        }
        return Float.NaN;
    }

    public void generateReport(long reportTime) {
        // Averaging period in minutes
        int avgPeriod = (int) newStation.getNotifyInterval().getMilliseconds()
                / 60000;
        // The gust is fetched once so that its value and its time come from the same sample.
        FloatValue gustData = newStation.getGust(avgPeriod, reportTime);
        // Pressure is scaled back up, the gust time is printed as UTC HHmmss, and the wind sample
        // count is zero-padded to three digits.
        String newRpt = String.format("ATEMP,%3.1f,PRES,%4.1f,WSPD,%3.1f,WSPD_STD,%3.1f,WDIR,%3.1f,WDIR_STD,%3.1f,WSPD_MAX,%3.1f,GDR,%3.1f,GST,%3.1f,GTIME,%s,WSPD_CNT,%03d,ROLL,%3.1f,ROLL_STD,%3.1f,PTCH,%3.1f,PTCH_STD,%3.1f,HDG,%3.1f,HDG_STD,%3.1f",
                newStation.averageTemperature(avgPeriod, reportTime),
                newStation.averagePressure(avgPeriod, reportTime) * 1000f,
                newStation.averageWindSpeed(avgPeriod, reportTime),
                newStation.standardDeviationWindSpeed(avgPeriod, reportTime),
                newStation.averageWindDirection(avgPeriod, reportTime),
                newStation.standardDeviationWindDirection(avgPeriod, reportTime),
                newStation.maxWindSpeed(avgPeriod, reportTime),
                newStation.getGustDirection(reportTime),
                gustData.getValue(),
                rptDateFormat.format(new Date(gustData.getTime())),
                newStation.getWindSpeedSampleCnt(reportTime),
                newStation.averageRoll(avgPeriod, reportTime),
                newStation.standardDeviationRoll(avgPeriod, reportTime),
                newStation.averagePitch(avgPeriod, reportTime),
                newStation.standardDeviationPitch(avgPeriod, reportTime),
                newStation.averageHeading(avgPeriod, reportTime),
                newStation.standardDeviationHeading(avgPeriod, reportTime));


        // Each line starts with the report time as an ISO UTC timestamp and as raw milliseconds,
        // then the report fields.
        String logString = String.format("%s,%s,%s%n",
                logDateFormat.format(new Date(reportTime)),
                reportTime, newRpt);

        if (fileOut != null) {
            // The file is opened again for every report, created if needed and appended to, so
            // running the replay again adds to any earlier output rather than replacing it.
            try (OutputStream out = new BufferedOutputStream(
                    Files.newOutputStream(fileOut, StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND))) {
                byte data[] = logString.getBytes();
                out.write(data, 0, data.length);
            } catch (IOException x) {
                System.err.println(x);
            }
        }
        System.out.println(logString);

        
    }
    
    public static void main(String[] args){
        // Exactly three arguments are needed: the path, then the two millisecond bounds in either
        // order.
        if (args.length!=3){
            System.out.println("AirmarReplay <PATH> <T_MILL_START> <T_MILL_STOP>");
            return;
        }
        AirmarReplay r = new AirmarReplay();
        r.setPath(args[0]);
        r.setRange(args[1],args[2]);
        r.process();
        
    }
}
