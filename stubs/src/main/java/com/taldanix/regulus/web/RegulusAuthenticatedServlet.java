// Stand-in for the Regulus runtime's RegulusAuthenticatedServlet: takes the WaveGlider context from the servlet
// context, fills the servlet's @Dependency fields and hands every GET and POST to processRequest. The stand-in
// asks for no sign-in.
package com.taldanix.regulus.web;

import com.taldanix.regulus.WaveGlider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RegulusAuthenticatedServlet extends HttpServlet {

    protected WaveGlider context;

    @Override
    public void init() {
        context = (WaveGlider) getServletContext().getAttribute(WaveGlider.class.getName());
        context.injectDependencies(this);
    }

    protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
}
