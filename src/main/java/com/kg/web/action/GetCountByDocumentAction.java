/*
 * Counts the signatures stored for one document and returns the count as JSON. The documentId
 * request parameter is also stored as a request attribute before the signature service is asked
 * for the list. The result is recorded on the context with setResult and also returned.
 */
package com.kg.web.action;

import com.kg.service.HtmlSignature;
import com.kg.web.JsonBean;
import com.kg.web.NoJsonPropertiesFilter;
import com.kg.web.RequestContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

public class GetCountByDocumentAction extends BaseAction {

	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "获取印章数失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		
		JsonBean jb=new JsonBean();
		
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		
		String documentId=ctx.getParameter("documentId");

		ctx.request().setAttribute("documentId", documentId);
		List<HtmlSignature> list=pss.getSignatures(documentId,request,response);
		jb.setError(true);
		
		Map<String, Object> properties=new HashMap<>();
		// A null list from the service is reported as a count of 0 rather than causing a failure.
		properties.put("count", list!=null?list.size():0);
		jb.setProperties(properties);
		
		JsonConfig jc=new JsonConfig();
		jc.setJsonPropertyFilter(new NoJsonPropertiesFilter());
		
		jb.setError(false);
		setResult(ctx, jb);
		return JSONObject.fromObject(jb,jc);
	}

}
