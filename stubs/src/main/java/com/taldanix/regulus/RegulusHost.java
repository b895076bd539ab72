// The stand-in host's launcher: does the part of the vehicle's Regulus runtime that the plug-ins need. It builds
// the WaveGlider context with its AMPS thrudder domain and devices, deploys the plug-ins, serves the Airmar web
// page and evaluates the commands typed on standard input through the ScriptingService.
// Settings (Java system properties): regulus.logs, regulus.thrudder (3 or 2), regulus.http.port, regulus.declination.
package com.taldanix.regulus;

import com.taldanix.regulus.airmar.services.AirmarWeatherConfig;
import com.taldanix.regulus.airmar.services.AirmarWeatherController;
import com.taldanix.regulus.airmar.services.AirmarWeatherReporter;
import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.airmar.web.AirmarWeatherResources;
import com.taldanix.regulus.airmar.web.AirmarWeatherServlet;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.amps.AMPSPort;
import com.taldanix.regulus.amps.AMPSPortRudder;
import com.taldanix.regulus.devices.AirmarWeatherDeviceDriver;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.NMEAHandlers.NMEALocationDevice;
import com.taldanix.regulus.devices.ReganRudder;
import com.taldanix.regulus.devices.ReganThruster;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.nav.Navigator;
import com.taldanix.regulus.services.GPSasRudderCompass;
import com.taldanix.regulus.services.RudderParametersManager;
import com.taldanix.regulus.services.ScriptingService;
import com.taldanix.regulus.services.logalarmreporter.LogAlarmReporter;
import com.taldanix.regulus.services.thrusteradjuster.ThrusterAdjuster;
import com.taldanix.regulus.web.HtmlPageRegulus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class RegulusHost {

    private static final List<Class<?>> PLUGINS = List.of(AirmarWeatherStation.class, AirmarWeatherConfig.class,
            AirmarWeatherController.class, AirmarWeatherReporter.class, RudderParametersManager.class,
            GPSasRudderCompass.class, LogAlarmReporter.class, ThrusterAdjuster.class);

    private final WaveGlider context;
    private final Server server;

    /** Builds the host on the given context: what main does before it reads commands. */
    public RegulusHost(WaveGlider context) throws Exception {
        this.context = context;
        Log log = context.get(Log.class);
        log.logToStdout();
        log.init(null);

        AMPSPortRudder rudderPort = new AMPSPortRudder(1, 2);
        AMPSPort thrusterPort = new AMPSPort(1, 3);
        String thrudder = "Thrudder" + System.getProperty("regulus.thrudder", "3");
        context.get(AMPSManager.class).addDomain(new AMPSDomain("thrudder", thrudder).addModule(1, new AMPSModule(rudderPort, thrusterPort)));

        context.get(Navigator.class);
        DeviceManager devices = context.get(DeviceManager.class);
        devices.addAndStartDevice(tagged(new ReganRudder(rudderPort), "rudder"));
        devices.addAndStartDevice(tagged(new ReganThruster(thrusterPort.GetPortAddress()), "thruster"));
        devices.addAndStartDevice(tagged(new AirmarWeatherDeviceDriver(), "airmarWeather"));
        devices.addAndStartDevice(tagged(new NMEALocationDevice(), "airmarGps"));
        devices.addAndStartDevice(tagged(new NMEALocationDevice(), "ublox"));

        for (Class<?> plugin : PLUGINS) {
            context.get(plugin);
        }

        server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("regulus.http.port", 8080)));
        ServletContextHandler web = new ServletContextHandler();
        web.setAttribute(WaveGlider.class.getName(), context);
        for (Class<?> servlet : List.of(AirmarWeatherServlet.class, AirmarWeatherResources.class)) {
            ServletHolder holder = new ServletHolder(servlet.getSimpleName(), servlet.asSubclass(javax.servlet.Servlet.class));
            for (String path : servlet.getAnnotation(WebServlet.class).urlPatterns()) {
                web.addServlet(holder, path);
            }
        }
        ServletHolder jquery = web.addServlet(DefaultServlet.class, HtmlPageRegulus.JQUERY.substring(0, HtmlPageRegulus.JQUERY.lastIndexOf('/')) + "/*");
        jquery.setInitParameter("resourceBase", RegulusHost.class.getResource("/jquery").toExternalForm());
        jquery.setInitParameter("pathInfoOnly", "true");
        server.setHandler(web);
        server.start();
        log.inform("web page at http://127.0.0.1:" + getPort() + "/airmarWx/airmarWx.html");
    }

    private static <D extends Device> D tagged(D device, String tag) {
        device.setTag(tag);
        return device;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        context.get(ScheduledExecutorService.class).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        WaveGlider context = new WaveGlider();
        RegulusHost host = new RegulusHost(context);
        ScriptingService scripting = context.get(ScriptingService.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    String result = scripting.evalThrowing(line);
                    if (result != null) {
                        System.out.println(result);
                    }
                } catch (IOException e) {
                    System.out.println("error: " + e.getMessage());
                }
            }
        }
        host.stop();
    }
}
