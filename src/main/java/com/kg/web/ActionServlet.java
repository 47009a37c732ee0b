/*
 * Routes each request, by its path, to an action class and writes that action's JSON answer; the
 * signature store is created once in init, so every action shares it.
 */
package com.kg.web;

import com.kg.web.action.BaseAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * 把/action/&lt;名称&gt;交给com.kg.web.action.&lt;名称&gt;Action运行，并以UTF-8写出JSON应答
 */
public class ActionServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		BaseAction.getServer(getServletContext());
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		// Slashes at both ends are stripped: a path info of "/RunSignature/" gives "RunSignature"
		// and so the class com.kg.web.action.RunSignatureAction, while no path info gives an empty
		// name.
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
		BaseAction action = null;
		try {
			Class<?> clazz = Class.forName(BaseAction.class.getPackage().getName() + "." + name + "Action");
			if (BaseAction.class.isAssignableFrom(clazz)) {
				// A class that is found but does not derive from BaseAction leaves action null and
				// is answered like an unknown name.
				action = (BaseAction) clazz.newInstance();
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			log("unknown action " + name, e);
		}
		JSONObject result = action == null ? BaseAction.error("未知的操作[" + name + "]")
				: action.execute(new RequestContext(request, response));
		// A null result, or a response that is already committed, leaves the body as the action
		// left it.
		if (result != null && !response.isCommitted()) {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result.toString());
		}
	}
}
