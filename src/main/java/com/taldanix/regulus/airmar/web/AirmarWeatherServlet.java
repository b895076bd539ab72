/*
 * Backs the Operate/AirmarWeather menu page. With no op parameter, processRequest renders an HTML
 * shell that loads the flight-indicator script and styles plus airmar.js. Polling requests that
 * carry op go to processStream, which writes the station's current attitude, heading and weather
 * readings as one JSON object. While the station is not Happy, processStream answers with a 500
 * error instead.
 */
package com.taldanix.regulus.airmar.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.web.HtmlPageRegulus;
import com.taldanix.regulus.web.NavMenu;
import com.taldanix.regulus.web.RegulusAuthenticatedServlet;
import com.taldanix.util.Dependency;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet( name="AirmarWeatherServlet", urlPatterns= "/airmarWx/airmarWx.html" )
@NavMenu("Operate/AirmarWeather")
public class AirmarWeatherServlet extends RegulusAuthenticatedServlet
{   
    
    @Dependency @StartWhen(ServiceState.Running)
    private AirmarWeatherStation wxStation;
    
    private final ObjectMapper mapper = new ObjectMapper();
    
    protected void processStream(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException 
    {
        // Readings are served only in the Happy state; otherwise the reply is a bodiless 500.
        if (wxStation.getState() == ServiceState.Happy)
        {
            response.setContentType("application/json");
         
            //collect the current readings
            Map<String, Object> data = new HashMap<String, Object>();
            // The JSON time comes from the roll sample, though the other values are read by
            // separate calls.
            data.put("time", wxStation.getRoll().getTime());
            data.put("roll", wxStation.getRoll().getValue());
            data.put("pitch", wxStation.getPitch().getValue());      
            data.put("head", wxStation.getHeading());      
            data.put("temp", wxStation.getTemperature());      
            // Pressure is scaled by 1000, the same factor the reporter applies to PRES.
            data.put("press", wxStation.getPressure() * 1000.0);      
            data.put("wspd", wxStation.getWindSpeed());      
            data.put("wdir", wxStation.getWindDirection());      
          
            // A write failure is answered with a 500 and an empty body.
            try (PrintWriter out = response.getWriter())
            {
                mapper.writeValue(out, data);
                out.flush();
                out.close();
            }
            catch (IOException ioe)
            {
                response.setContentLength(0);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PrintWriter IOException");
            }
        }
        else
        {
            response.setContentLength(0);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Weather station is not happy!");
        }

    }
    
    
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException 
    {
        // Null when the request has no op parameter, which selects the HTML page.
        String[] args = request.getParameterValues("op");

        if (args == null)
        {
            new HtmlPageRegulus(request, response, "Airmar Info", context)
            {
                @Override
                protected void body() throws IOException
                {
                    // airmar.js is served by AirmarWeatherResources under /airmarWx/js.
                    ap().append("\n<script type=text/javascript src='").append("/airmarWx/js/airmar.js").append("'></script>\n");
                }
            }
            .addScriptPage("/airmarWx/js/jquery.flightindicators.min.js")
            .addCssPage("/airmarWx/css/flightindicators.min.css")
            .addCssPage("/airmarWx/css/airmar.css")
            .page();
        }
        else if ((args.length == 1) || args[0].equals("poll"))
        {
            // Reached when op appears exactly once with any value, or when its first value is
            // poll; other combinations write no response here.
            processStream(request, response);
        }
    }

    @Override
    public String getServletInfo()
    {
        return ("Airmar Sensor Info");
    }
}
