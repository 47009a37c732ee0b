/*
 * Edits the properties of a stored signature: it loads the signature by documentId and signatureId
 * through pss, applies key=value updates from the Base64-encoded prop parameter, removes the names
 * listed in removeprop, then rebuilds the signature and writes it back with pss.update, reporting
 * the outcome in JSON.
 */
package com.kg.web.action;

import com.kg.commons.utils.Base64Util;
import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSignName;
import com.kg.service.HtmlSignature;
import com.kg.web.JsonBean;
import com.kg.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class UpdatePropAction extends BaseAction {
	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "保存签章异常";
	}
	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		JsonBean jb = new JsonBean();
		HtmlSignature htmlSignature = pss.getSignature(ctx.getParameter("documentId"), ctx.getParameter("signatureId"), request,response);
		if(htmlSignature != null){
			KgSignatureSpi spi= KgSignatureSpi.create(htmlSignature.getSignature());
			String props = ctx.getParameter("prop");
			// prop decodes as UTF-8 text of comma-separated pairs, so "a=1,b=2" sets a to 1 and b
			// to 2.
			props = Base64Util.decode(props, "UTF-8");
			logger.debug("props:"+props);
			String[] keyval =  props.split(",");
			for(String string:keyval){
				if(StringUtils.isNotBlank(string)){
					int x = string.indexOf('=');
					// x > 0 skips entries with no '=' or a leading '='; only the first '=' splits,
					// so "k=a=b" sets k to "a=b".
					if(x>0) {
						String key = string.substring(0, x);
						String val = string.substring(x+1);
						spi.SetProp(new KgSignName(key),val);
						logger.debug("update:"+key+":"+val);
					}
				}
			}
			// removeprop defaults to ""; removals run after the updates, so a name both set and
			// removed ends up removed.
			String removeprops = ctx.getParameter("removeprop", "");
			keyval =  removeprops.split(",");
			for(String string:keyval){
				if(StringUtils.isNotBlank(string)){
					spi.removeProp(new KgSignName(string));
					logger.debug("remove:"+string);
				}
			}
			// The rebuilt signature from complete() must replace the stored one before update, or
			// the edits are not saved.
			htmlSignature.setSignature(spi.complete());
			if(pss.update(htmlSignature, request,response)){
				jb.setError(false);
				jb.setErrorMsg("保存签章成功");
			}else{
				jb.setError(true);
				jb.setErrorMsg("保存签章失败");
			}
		}else{//找不到signatureId
			jb.setError(true);
			jb.setErrorMsg("signatureId["+ctx.getParameter("signatureId")+"]数据不存在！"); 
		}
		setResult(ctx,jb);
		return JSONObject.fromObject(jb);
	}
	
}
