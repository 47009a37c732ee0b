/*
 * Checks whether the data protected by a stored signature is unchanged: the signature is found
 * through pss by documentId and signatureId, the current data is read from the XML value or the
 * protected data in the request, and verifySign decides whether to report tampering or a valid
 * signature.
 */
package com.kg.web.action;

import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgProtectedData;
import com.kg.service.HtmlSignature;
import com.kg.web.JsonBean;
import com.kg.web.RequestContext;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class VerifySignAction extends BaseAction {
	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "验证签名信息失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		JsonBean jb = new JsonBean();
		// p holds only signatureId and is attached even when no signature is found, in which case
		// it stays empty.
		Properties p = new Properties();
		HtmlSignature htmlSignature = pss.getSignature(ctx.getParameter("documentId"), ctx.getParameter("signatureId"), request,response);
		if(htmlSignature != null){
			p.setProperty("signatureId", htmlSignature.getSignatureId());
			KgSignatureSpi spi= KgSignatureSpi.create(htmlSignature.getSignature());
			List<KgProtectedData> list = null;
			String xmlValue = ctx.getParameter("xmlValue");
			// The literal text "null" counts as absent, so such requests fall back to the
			// protected data from the request.
			if(StringUtils.isNotEmpty(xmlValue) && !"null".equals(xmlValue)){
				list = spi.xmlToList(xmlValue);
			}else{
				String protectedData = getProtectedData(ctx);
				list = getProtectedDataList(protectedData);
			}
			boolean mark =spi.verifySign(list,serverUrl);
			// The error flag is the negation of the verification result.
			jb.setError(!mark);
			if(!mark){
				jb.setErrorMsg("签名数据被篡改！");
			}else{
				jb.setErrorMsg("签名数据验证正常！");
			}
		}else{//找不到signatureId
			jb.setError(true);
			jb.setErrorMsg("signatureId["+ctx.getParameter("signatureId")+"]数据不存在！"); 
		}
		jb.setProperties(p);
		setResult(ctx,jb);
		return JSONObject.fromObject(jb);
	}
}
