/*
 * Reports seal details and certificate details for a batch of signatures. The signatures parameter
 * is a comma-separated list of items, and each item is resolved through the signature service.
 * Every signature that is found adds a seal-info entry and a matching certificate map at the same
 * index. A missing signature sets the error flag and message but does not stop the loop. getValue
 * condenses a distinguished name into a fixed order of attributes for display.
 */
package com.kg.web.action;

import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSealInfo;
import com.kg.core.beans.KgSignName;
import com.kg.service.HtmlSignature;
import com.kg.services.cert.impl.ThirdpartyCertSignature;
import com.kg.web.JsonBean;
import com.kg.web.RequestContext;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class GetSignInfoAction extends BaseAction {

	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "获取签章信息失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {

		JsonBean jb=new JsonBean();
		
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		String[] params=ctx.getParameter("signatures").split(",");
		
		Map<String, Object> properties=new HashMap<>();
		
		List<KgSealInfo> signatures=new ArrayList<>();
		List<Map<String, String>> certificates=new ArrayList<>();
		
		for(int i=0;i<params.length;i++){
			
			// Each item must hold at least three semicolon-separated fields: the second is the
			// document id and the third is the signature id. The first field is ignored, and an
			// item with fewer than three fields throws an index exception.
			String[] fields=params[i].split(";");//document;documentId;signatureId
			String documentId=fields[1];
			String signatureId=fields[2];
			
			HtmlSignature hs=pss.getSignature(documentId, signatureId, request, response);
			if(hs!=null){
				
				KgSignatureSpi spi=KgSignatureSpi.create(hs.getSignature());
				
				KgSealInfo sealInfo=spi.getKgSealInfo();
				sealInfo.setSignatureId(signatureId);
				sealInfo.setDocumentId(documentId);
				X509Certificate certificate= spi.getCertificate();
				Map<String, String> pro=new HashMap<>();
				// A present certificate means the seal is digitally signed. Its fields are copied
				// as strings, with the serial number in hexadecimal and the validity dates
				// formatted as year-month-day hour:minute:second.
				if(certificate!=null){
					
					pro.put("signed", "true");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					pro.put("version", String.valueOf(certificate.getVersion()));
					pro.put("serialNumber", certificate.getSerialNumber().toString(16));
					String subjectDN=certificate.getSubjectDN().getName();
					pro.put("subjectDN", subjectDN);
					pro.put("subjectName", getValue(subjectDN));
					String issuerDN=certificate.getIssuerDN().getName();
					pro.put("issuerDN", issuerDN);
					pro.put("issuerName", getValue(issuerDN));
					pro.put("sigAlgName", certificate.getSigAlgName());
					pro.put("type",certificate.getType());
					pro.put("notAfter",sdf.format(certificate.getNotAfter()));
					pro.put("notBefore",sdf.format(certificate.getNotBefore()));
					// The third-party signed data and certificate data are added only when the
					// seal's MODE value is the string "1".
					if("1".equals(spi.get(KgSignName.MODE))){
						pro.put("signdata",ThirdpartyCertSignature.getSignData(spi.get(KgSignName.SIGNEDDATA)));
						pro.put("certdata",ThirdpartyCertSignature.getCert(spi.get(KgSignName.CERTCONTEXT),spi.get(KgSignName.CERTIFICATE)));
					}
				}else{
					pro.put("signed", "false");
					pro.put("errorMsg", "当前印章未做数字签名！");
				}
				certificates.add(pro);
				signatures.add(sealInfo);

			}else{
				
				// When several signatures are missing, only the last missing id remains in the
				// message, because each miss overwrites it. The error flag stays true for the rest
				// of the request.
				jb.setError(true);
				jb.setErrorMsg(new StringBuilder("signatureId[").append(signatureId).append("]数据不存在！").toString());
			}
		}
		
		properties.put("certificates", certificates);
		properties.put("signatures", signatures);
		
		jb.setProperties(properties);

	
		setResult(ctx, jb);
		return JSONObject.fromObject(jb);
	}
	
	/**
	 * Splits the name only on '+' and keeps each part that has an '=' with a non-blank key and
	 * value. It then rebuilds E, CN, OU, O, L, S and C in that order, with a comma after each one
	 * except C. For example, "CN=x + O=y" gives "CN=x,O=y,". A later duplicate key replaces an
	 * earlier one, and a name with none of these keys yields an empty string.
	 */
	private String getValue(String subjectDN){
		StringBuffer buf=new StringBuffer();
		String[] subjectDNs=subjectDN.split("\\+");
		Map<String,String> map=new HashMap<>();
		for(int j=0;j<subjectDNs.length;j++){
		
			int k=subjectDNs[j].indexOf("=");
			if(k!=-1){

				String key=subjectDNs[j].substring(0,k);
				String val=subjectDNs[j].substring(k+1,subjectDNs[j].length());
				if(StringUtils.isNotBlank(key)&&StringUtils.isNotBlank(val)){
					map.put(key.trim(), val.trim());
				}
			}
		}
		
		if(map.get("E")!=null)
			buf.append(new StringBuilder("E=").append(map.get("E")).append(",").toString());
		
		if(map.get("CN")!=null)
			buf.append(new StringBuilder("CN=").append(map.get("CN")).append(",").toString());
		
		if(map.get("OU")!=null)
			buf.append(new StringBuilder("OU=").append(map.get("OU")).append(",").toString());
		
		if(map.get("O")!=null)
			buf.append(new StringBuilder("O=").append(map.get("O")).append(",").toString());
		
		if(map.get("L")!=null)
			buf.append(new StringBuilder("L=").append(map.get("L")).append(",").toString());
		
		if(map.get("S")!=null)
			buf.append(new StringBuilder("S=").append(map.get("S")).append(",").toString());
		
		
		if(map.get("C")!=null)
			buf.append(new StringBuilder("C=").append(map.get("C")).toString());
		
		return buf.toString();
	}

}
