/*
 * Adds a digital signature to a seal that has already been placed. The stored seal data is loaded
 * and given the certificate signer supplied by the signature service. It is then signed through
 * runCert with the server URL, and the returned data replaces the old value before the record is
 * saved.
 */
package com.kg.web.action;

import com.kg.core.KgSignatureSpi;
import com.kg.service.HtmlSignature;
import com.kg.services.cert.ICertSignature;
import com.kg.web.JsonBean;
import com.kg.web.RequestContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class RunCertAction extends BaseAction {

	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "数字签名失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		JsonBean jb=new JsonBean();
		HtmlSignature htmlSignature = pss.getSignature(ctx.getParameter("documentId"), ctx.getParameter("signatureId"),request,response);
		if(htmlSignature!=null){
			KgSignatureSpi spi=KgSignatureSpi.create(htmlSignature.getSignature());
			ICertSignature certSignature=pss.getCertSignature(request,response);
			spi.setCertSignature(certSignature);
			String newSignature=spi.runCert(serverUrl);
			htmlSignature.setSignature(newSignature);
			// The result of the update decides the message: a success text when the record saves,
			// and an error when update returns false.
			if(pss.update(htmlSignature, request, response)){
				jb.setError(false);
				jb.setErrorMsg("数字签名成功！");
				
			}else{
				jb.setError(true);
				jb.setErrorMsg("保存签章数据出现异常！");
			}
		}else{
			// A missing record is reported with its id, and nothing is signed or saved.
			jb.setError(true);
			jb.setErrorMsg(new StringBuilder("signatureId[").append(ctx.getParameter("signatureId")).append("]数据不存在！").toString());
		}
		setResult(ctx, jb);
		return JSONObject.fromObject(jb);
	}

}
