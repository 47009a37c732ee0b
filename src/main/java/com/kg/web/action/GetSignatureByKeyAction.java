/*
 * Lists the seals available for a key as JSON. A sign manager is looked up for the seal type
 * configured in the web properties. That manager is asked for its seal records using the
 * parameters that getSignParam builds from the request. The list is returned together with the
 * keySN request parameter, echoed back unchanged.
 */
package com.kg.web.action;

import com.kg.commons.factory.NoProxyKgFactory;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.impl.SignInfo;
import com.kg.utils.KgWebProperties;
import com.kg.web.JsonBean;
import com.kg.web.NoJsonPropertiesFilter;
import com.kg.web.RequestContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

public class GetSignatureByKeyAction extends BaseAction {

	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "获取印章失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		JsonBean jb=new JsonBean();
		
		Map<String, Object> properties=new HashMap<>();
		ISignManager signManager=NoProxyKgFactory.getManager(ISignManager.class,KgWebProperties.getSealType());
		List<SignInfo> list=signManager.getSignInfos(getSignParam(ctx));
		properties.put("signatures", list);
		properties.put("keySN", ctx.getParameter("keySN"));

		jb.setProperties(properties);
		
		JsonConfig jc=new JsonConfig();
		jc.setJsonPropertyFilter(new NoJsonPropertiesFilter());

		setResult(ctx, jb);
		return JSONObject.fromObject(jb,jc);
	}
}
