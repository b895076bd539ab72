// Stand-in for the Regulus runtime's HtmlPageRegulus: the page frame, with its title, jQuery, the added
// scripts and style sheets, then the page's body.
package com.taldanix.regulus.web;

import com.taldanix.regulus.WaveGlider;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HtmlPageRegulus {

    public static final String JQUERY = "/jquery/jquery.min.js";

    private final HttpServletResponse response;
    private final String title;
    private final List<String> head = new ArrayList<>();
    private PrintWriter out;

    public HtmlPageRegulus(HttpServletRequest request, HttpServletResponse response, String title, WaveGlider context) {
        this.response = response;
        this.title = title;
    }

    protected abstract void body() throws IOException;

    protected PrintWriter ap() {
        return out;
    }

    public HtmlPageRegulus addScriptPage(String src) {
        head.add("<script type=text/javascript src='" + src + "'></script>");
        return this;
    }

    public HtmlPageRegulus addCssPage(String href) {
        head.add("<link rel=stylesheet type=text/css href='" + href + "'>");
        return this;
    }

    public void page() throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        out = response.getWriter();
        out.append("<!DOCTYPE html>\n<html><head><meta charset=UTF-8><title>").append(title).append("</title>\n");
        out.append("<script type=text/javascript src='").append(JQUERY).append("'></script>\n");
        for (String line : head) {
            out.append(line).append('\n');
        }
        out.append("</head><body>\n<h1>").append(title).append("</h1>\n");
        body();
        out.append("</body></html>\n");
        out.flush();
    }
}
