/*
 * Streams one signature's image back to the client as PNG bytes. It loads the stored signature for
 * the documentId and signatureId parameters and builds a KgSignatureSpi from its data. It asks
 * that object for the image of the requested type, encodes the image as PNG and copies the bytes
 * to the response body. The JSON return value is always null, because the response itself carries
 * the output.
 */
package com.kg.web.action;

import com.kg.commons.utils.Base64Util;
import com.kg.core.KgSignatureSpi;
import com.kg.service.HtmlSignature;
import com.kg.web.RequestContext;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class GetSignImgAction extends BaseAction {
	@Override
	public String getErrorMsg(RequestContext ctx) {
		return "获取签章图片失败！";
	}

	@Override
	public JSONObject run(RequestContext ctx) throws Exception {
		BufferedInputStream  bis = null;
        BufferedOutputStream  bos = null;

		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
        ctx.response().setContentType("image/png");
		HtmlSignature hs=pss.getSignature(ctx.getParameter("documentId"), ctx.getParameter("signatureId"),request,response);
		String encodedTime = ctx.getParameter("signatureTime");
		// The signatureTime parameter is Base64-decoded as UTF-8, and the decoded text is then
		// parsed as the integer image type passed to getSignatureImage.
		String imgType = Base64Util.decodeString(encodedTime, "UTF-8", null);
		KgSignatureSpi spi=KgSignatureSpi.create(hs.getSignature());
		
		BufferedImage bi=spi.getSignatureImage(Integer.valueOf(imgType));
		// When no image comes back, nothing is written, so the response has an empty body with the
		// PNG content type already set.
		if(bi!=null){
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", baos);
			byte[] bytes=baos.toByteArray();
			
		    bos = new BufferedOutputStream(ctx.response().getOutputStream());
			bis = new BufferedInputStream(new ByteArrayInputStream(bytes));
			byte[] buff = new byte[2048];
			int bytesRead;
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
            bos.flush();
			bos.close();
			bis.close();
	
		}
		return null;
	}

}
