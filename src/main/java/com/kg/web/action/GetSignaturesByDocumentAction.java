/*
 * Returns the seals on a document as JSON, each with its seal info and identifiers. The response
 * also carries settings the client needs: whether only PDF is handled, the configured seal type as
 * its ordinal, the server type and the current key serial number. The documentId parameter is
 * stored as a request attribute before any lookup.
 */
package com.kg.web.action;

import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSealInfo;
import com.kg.service.HtmlSignature;
import com.kg.utils.KgWebProperties;
import com.kg.web.JsonBean;
import com.kg.web.NoJsonPropertiesFilter;
import com.kg.web.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.lang.StringUtils;

public class GetSignaturesByDocumentAction extends BaseAction {

	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "获取印章列表失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		
		JsonBean jb=new JsonBean();
		
		List<HtmlSignature> list=null;
		
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		
		String documentId=ctx.getParameter("documentId");

		ctx.request().setAttribute("documentId", documentId);

		String signatureIds=ctx.getParameter("signatureIds");//优先通过印章获取
		// A non-blank signatureIds parameter, split on ';', restricts the lookup to those seals;
		// otherwise every signature of the document is fetched.
		if(StringUtils.isNotBlank(signatureIds)){
			
			String[] signatureIdArr=signatureIds.split(";");
			list=pss.getSignatures(documentId,signatureIdArr,request,response);
		}else{
			
			list=pss.getSignatures(documentId,request,response);

		}
		jb.setError(true);
		
		List<Map<String, Object>> newList=new ArrayList<>();
		if(list!=null){
			
			for(HtmlSignature hs:list){
			
				KgSignatureSpi spi=KgSignatureSpi.create(hs.getSignature());
				KgSealInfo sealInfo=spi.getKgSealInfo();
				// The flag set to true above is cleared here once any signature is processed. It
				// is cleared again before the result is set, so the response reports no error even
				// for an empty or null list.
				jb.setError(false);
				Map<String, Object> item=new HashMap<>();
				
				item.put("signature", sealInfo);
				item.put("documentId", hs.getDocumentId());
				item.put("signatureId", hs.getSignatureId());
				// The same xmlValue request parameter is echoed into every item.
				item.put("xmlValue", ctx.getParameter("xmlValue"));
				
				newList.add(item);
			}
		}
		
		Map<String, Object> properties=new HashMap<>();
		properties.put("signatures", newList);
		properties.put("isonlypdf", pss.isOnlyPdf());
		properties.put("signType", KgWebProperties.getSealType().ordinal());
		properties.put("serverType", serverType);
		properties.put("currentKeySn", pss.getCurrentKeySn(ctx.request(),ctx.response()));
				
		jb.setProperties(properties);
		
		JsonConfig jc=new JsonConfig();
		jc.setJsonPropertyFilter(new NoJsonPropertiesFilter());
		
		jb.setError(false);
		setResult(ctx, jb);
		return JSONObject.fromObject(jb,jc);
	}

}
