/*
 * Stamps a seal onto an HTML document for one or more target elements, saves the resulting
 * signatures through pss and returns JSON describing each stamp. The seal comes either from the
 * imgvalue data (server-side stamping, taken from pss instead on a countersign) or from an
 * ISignManager that checks the signing password and loads the seal. For each element id,
 * signature() configures a fresh KgSignatureExec from request parameters and runs it over the XML
 * value or the protected data. Each HtmlSignature is kept with its exec in an insertion-ordered
 * map, saved as one item or as a list, and on success each exec supplies the image and seal info
 * sent back. In PDF-only mode nothing is stamped and a plain success is returned.
 */
package com.kg.web.action;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgProperties;
import com.kg.commons.ResolveIntUtil;
import com.kg.commons.factory.NoProxyKgFactory;
import com.kg.commons.utils.Base64Util;
import com.kg.core.KgSignatureExec;
import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgSignName;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.core.beans.KgTextInfoEx;
import com.kg.service.HtmlSignature;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.enums.TextInfoPosType;
import com.kg.services.cert.impl.ThirdpartyCertSignature;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.impl.SignInfo;
import com.kg.utils.KgWebProperties;
import com.kg.web.JsonBean;
import com.kg.web.NoJsonPropertiesFilter;
import com.kg.web.RequestContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.lang.StringUtils;

public class RunSignatureAction extends BaseAction {
	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "盖章失败！";
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		JsonBean jb = new JsonBean();
		// In PDF-only mode the whole stamping flow is skipped, so the reply carries no error and
		// no properties.
		if(!pss.isOnlyPdf()){
			HttpServletRequest request = ctx.request();
			HttpServletResponse response = ctx.response();
			String documentId = ctx.getParameter("documentId");// 盖章文档id
			String documentName = ctx.getParameter("documentName");// 盖章文档名称
	
			String imgvalue = ctx.getParameter("imgvalue");// 服务端盖章需要盖章的数组信息
			String signdata = ctx.getParameter("signdata");// 第三方证书的签名
			String certdata = ctx.getParameter("certdata");// 第三方证书的公钥
			
			//会签时处理-----------------------------------------------------------------开始
			String crossid = ctx.getParameter("crossid");
			// On a countersign (non-blank crossid) the seal and certificate data come from pss for
			// this request and replace the request parameters, so non-blank seal data there also
			// selects the server-side branch below.
			if(StringUtils.isNotBlank(crossid)){
				imgvalue = (String) pss.get("sealdata", ctx.request());
				certdata = (String) pss.get("certdata", ctx.request());
			}
			//会签时处理-----------------------------------------------------------------结束
			SignInfo signInfo = null;
			// Server-side stamping: the seal image and key details all come from the request, and
			// no password check is made here.
			if (StringUtils.isNotBlank(imgvalue)) {// 印章值不为空，按服务端盖章处理
				signInfo = new SignInfo();
				signInfo.setSealType(ISignManager.SealType.SERVER);// 服务端盖章
				signInfo.setUnitName(ctx.getParameter("unitname", ""));
				signInfo.setKeySn(ctx.getParameter("keySN", ""));
				signInfo.setKeyPwd(ctx.getParameter("keyPassword", ""));
				signInfo.setSignPwd(ctx.getParameter("keyPassword", ""));
				signInfo.setUserName(ctx.getParameter("username", ""));
				// signindex defaults to 0 when absent.
				signInfo.setSignIndex(ctx.getParameter("signindex", 0));
				
				// 前65个字符为编码表，其后为图片数据
				String base64Table = imgvalue.substring(0, 65);
				// imgvalue must be at least 65 characters or substring throws; the leading 65
				// characters are passed to Base64Util.decode as the encoding table, and the rest
				// is the encoded image, decoded with the GBK charset.
				String imageData = imgvalue.substring(65);
				byte[] b = Base64Util.decode(imageData, "GBK", base64Table);
				
				signInfo.setFileName(ctx.getParameter("keySN", ""));
				
				signInfo.setSignSn(ctx.getParameter("signsn", ""));
				signInfo.setSignName(ctx.getParameter("signVal", ""));
				// Defaults when absent: extension ".gif", width and height "4.0", passed as
				// strings.
				signInfo.setSignExt(ctx.getParameter("signext", ".gif"));
				signInfo.setSignData(b);
				signInfo.setSignWidth(ctx.getParameter("signwidth", "4.0"));
				signInfo.setSignHeight(ctx.getParameter("signheight", "4.0"));
			} else {// 客户端盖章
				// Client-side stamping: the manager is chosen by the sign type in signParam, and
				// signInfo stays null if validatePwd rejects the password.
				KgSignParam signParam = getSignParam(ctx);
				ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class, signParam.getGetSignType()); // 签名前的登录
				if (signManager.validatePwd(signParam)) {// 判断签名密码是否正确
					signInfo = signManager.loadSignInfo(signParam);
				}
			}
			// A null signInfo means the password check failed or loadSignInfo returned null; both
			// are reported as a password error.
			if(signInfo != null){
				// LinkedHashMap keeps the element-id order, so the save and the response
				// properties follow the order the ids were given in.
				Map<HtmlSignature, KgSignatureExec> map = new LinkedHashMap<HtmlSignature,KgSignatureExec>();
				// elemId wins when non-empty; otherwise divId is used.
				String _elemId = StringUtils.isEmpty(ctx.getParameter("elemId"))?ctx.getParameter("divId"):ctx.getParameter("elemId");
				String elemids []=StringUtils.split(_elemId, ",");
				// StringUtils.split returns null for null input, which is replaced by one empty id
				// so a single signature is still made without an element id; empty tokens are
				// dropped, so "a,,b" yields two signatures, for a and b.
				if(elemids == null){
					elemids=new String[]{""};
				}
				for(String elemId:elemids){
					    // A new exec per element, because signature() sets its state and the
					    // response later reads each stamp's image, DIVLIST and seal info back from
					    // its own exec.
					    KgSignatureExec exec = KgSignatureExec.create(signInfo, documentId, documentName,KgProperties.isUTF8());
						HtmlSignature ps = signature(ctx,exec, elemId, signdata, certdata);
						ps.setDocumentId(documentId);
						map.put(ps,exec);
				}
				//保存至文档----------------------------------------------------------------
				Set<HtmlSignature> htmlSignatures = map.keySet();
				boolean result = false;
				// One signature uses the single-item save; zero or several go through the list
				// overload.
				if(htmlSignatures.size() == 1){
					for(HtmlSignature htmlSignature : htmlSignatures){
						result = pss.save(htmlSignature, request, response);
					}
				}else{
					List<HtmlSignature> list = new ArrayList<HtmlSignature>();
					list.addAll(htmlSignatures);
					result = pss.save(list, request, response);
				}
				if (result) {//保存成功
					Map<String,Object> properties = new HashMap<String,Object>(); 
					jb.setError(false);
					if(!pss.isOnlyPdf()){
						for(HtmlSignature ps : htmlSignatures){
							KgSignatureExec exec = map.get(ps);
							Map<String, Object> beans = new HashMap<String, Object>();
							beans.put("signatureId", ps.getSignatureId());
							beans.put("enableMove",exec.get(KgSignName.ENABLEMOVE));
							beans.put("keySN", ctx.getParameter("keySN"));
							beans.put("documentId", ps.getDocumentId());
							beans.put(KgSignName.DIVLIST.toString(), exec.get(KgSignName.DIVLIST));
							
							// Boolean.valueOf is true only for "true" in any case; that branch
							// sends an encoded value under signatureTime instead of image data.
							if (Boolean.valueOf(ctx.getParameter("ie6"))) {	//IE6
								String imgtype = Base64Util.encode(String.valueOf(ResolveIntUtil.compile(0, false)).getBytes("UTF-8"), "UTF-8", null);
								beans.put("signatureTime", imgtype);
							}else{//HTML5
								// Other clients get the rendered seal image as PNG bytes,
								// Base64-encoded, under signatureImgData.
								BufferedImage ni = exec.getImage();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								ImageIO.write(ni, "png", baos);
								byte[] b = baos.toByteArray();
								String imgstr = Base64Util.encode(b, "UTF-8",null);
								beans.put("signatureImgData", imgstr);
							}
							KgSignatureSpi spi = KgSignatureSpi.create(exec);
							beans.put("signature", spi.getKgSealInfo());
							beans.put("signatureId", ps.getSignatureId());
							beans.put("documentId", ps.getDocumentId());
							// Each stamp's data is keyed by its id, so an id of abc is stored
							// under "signatureid_abc".
							properties.put("signatureid_"+ps.getSignatureId(),beans);
						}
					}
					jb.setProperties(properties);
				}else {// 保存到文档失败
					jb.setError(true);
					jb.setErrorMsg("保存签章信息失败！");
				}
			}else{//密码错误
				jb.setError(true);
				// Reached when signInfo is null, so the reply uses the system password-error
				// message.
				jb.setErrorMsg(KgCommonsError.SYSTEM_PWD_ERROR.getMsg());
			}
		}else{//PDF
			jb.setError(false);
		}
		// The property filter applies only to the returned JSONObject; setResult receives the
		// JsonBean itself.
		JsonConfig jc= new JsonConfig();
		jc.setJsonPropertyFilter(new NoJsonPropertiesFilter());
		setResult(ctx,jb);
		return JSONObject.fromObject(jb,jc);
	}
	
	/**
	 * Configures exec from request parameters, runs the stamp for one element and wraps the signed
	 * result and the id exec assigns in a new HtmlSignature; each call sets exec's state, so the
	 * caller passes a fresh exec each time.
	 */
	private HtmlSignature signature(RequestContext ctx,KgSignatureExec exec,String elemId,String signdata,String certdata) throws Exception{
		HtmlSignature ps = new HtmlSignature();
		String name = ctx.getParameter("appName");
		// Commas are stripped from appName, so "a,b" becomes "ab"; a missing name becomes "".
		exec.setAppName(name == null ? "" : name.replaceAll(",", ""));
		// enableMove defaults to true and signatureOrder to 1 when absent.
		exec.setEnableMove(Boolean.valueOf(ctx.getParameter("enableMove", "true")));
		exec.setSignatureOrder(ctx.getParameter("signatureOrder", 1));
		
		exec.setExtParam(ctx.getParameter("EXTPARAM"), ctx.getParameter("EXTPARAM1"), ctx.getParameter("EXTPARAM2"));
		// autoCert sets the signed flag only when it is "true"; third-party sign data below forces
		// it on regardless.
		exec.setSigned(Boolean.valueOf(ctx.getParameter("autoCert")));
		exec.setSignatureIp(ctx.ip());
		exec.SetProp(KgSignName.DIVLIST, ctx .getParameter(KgSignName.DIVLIST.toString(), ""));
		
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		// 默认服务器签名(MODE=0)
		exec.SetProp(KgSignName.MODE, "0");
		// 获取证书签名
		exec.setCertSignature(pss.getCertSignature(request,response));
		// Runs after the pss certificate signature is set, so non-blank signdata replaces it with
		// the third-party certificate and signature.
		if(StringUtils.isNotBlank(signdata)){// 传入第三方签名数据时使用第三方证书签名
			exec.setSigned(true);
			String signsn = ctx.getParameter("signsn");
			exec.setCertSignature(new ThirdpartyCertSignature(certdata, signdata, signsn));
			// 第三方签名(MODE=1)
			exec.SetProp(KgSignName.MODE, "1");
		}
		// 签章前保存原文到日志
		exec.setSaveLog(Boolean.valueOf(ctx.getParameter("savelog", "true")));
		
		KgSignatureInfo info = new KgSignatureInfo();
		// A blank elemId leaves the element id unset on info.
		if(StringUtils.isNotBlank(elemId)){
			info.setElemId(elemId);
		}
		// Position offsets default to 0.
		info.setLeft(ctx.getParameter("styleLeft", 0));
		info.setTop(ctx.getParameter("styleTop", 0));
		// Text settings start from the configured template; timeFormat and pos override it only
		// when non-blank, and a non-numeric value makes Integer.valueOf throw, failing the
		// request.
		KgTextInfoEx textinfo = KgWebProperties.getKgTextInfoEx();
		String signText = ctx.getParameter("signText");
		textinfo.setSignText(signText);
		String tf = ctx.getParameter("timeFormat");
		if(StringUtils.isNotBlank(tf)){
			textinfo.setTimeFormat(Integer.valueOf(tf));
		}
		String pos = ctx.getParameter("pos");
		if(StringUtils.isNotBlank(pos)){
			textinfo.setPosType(TextInfoPosType.valueByPos(Integer.valueOf(pos)));
		}
		info.setTextinfo(textinfo);
		
		String xml = ctx.getParameter("xmlValue");
		String signatureResult = null;
		// When xmlValue passes jsNotNull the XML is signed; otherwise the protected data from the
		// request is turned into a list and signed.
		if(jsNotNull(xml)){
			signatureResult = exec.runSignature(info, xml);
		}else{
			String protectedData = getProtectedData(ctx);
			signatureResult = exec.runSignature(info, getProtectedDataList(protectedData));
		}
		ps.setSignature(signatureResult);
		// The signature id is read after runSignature so the wrapper carries the id of this stamp.
		ps.setSignatureId(exec.getSignatureId());
		return ps;
	}
}
