/*
 * Base of every page action: execute makes sure the shared signature store exists, runs the
 * licence check, then runs the subclass's run, and turns any failure into an error JSON whose text
 * starts with the subclass's getErrorMsg. Around each run the single static store is called
 * through before, putCheckResult, error or exception, and after. Subclasses also get helpers that
 * build seal parameters and protected-data lists from request parameters.
 */
package com.kg.web.action;

import com.kg.commons.KgException;
import com.kg.commons.utils.SystemUtils;
import com.kg.core.beans.KgProtectedData;
import com.kg.service.APhoneSignatureServer;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.Result;
import com.kg.services.base.beans.enums.ServerType;
import com.kg.services.sign.ISignManager;
import com.kg.utils.KgWebProperties;
import com.kg.web.JsonBean;
import com.kg.web.RequestContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 页面动作的基类：签章存储pss、签章服务器地址与类型，以及运行前后的处理
 */
public abstract class BaseAction {
	protected final Logger logger = Logger.getLogger(getClass());
	protected static APhoneSignatureServer pss;
	/**
	 * Both values are read once, when the class is loaded, so later changes to the settings do not
	 * reach them.
	 */
	protected static String serverUrl = KgWebProperties.get(KgWebProperties.SERVERURL);
	protected static ServerType serverType = ServerType.getType(KgWebProperties.get(KgWebProperties.SERVERTYPE));

	/**
	 * 按singature.implement创建签章存储(只创建一次)
	 */
	public static synchronized APhoneSignatureServer getServer(ServletContext context) {
		// Synchronized so that concurrent first calls create and init only one store. pss is
		// assigned only after init succeeds, so a failed init leaves it null and the next call
		// tries again.
		if (pss == null) {
			try {
				APhoneSignatureServer server = (APhoneSignatureServer) Class
						.forName(KgWebProperties.get(KgWebProperties.SINGATURE_IMPLEMENT)).newInstance();
				server.init(context);
				pss = server;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("singature.implement", e);
			}
		}
		return pss;
	}

	public abstract String getErrorMsg(RequestContext ctx);

	public abstract JSONObject run(RequestContext ctx) throws Exception;

	/**
	 * 先做试用/授权检查，再运行动作；出错时返回错误JSON
	 */
	public JSONObject execute(RequestContext ctx) {
		HttpServletRequest request = ctx.request();
		HttpServletResponse response = ctx.response();
		// Once the store exists this returns it unchanged, so the context passed here is used only
		// if init has not already created it.
		getServer(request.getServletContext());
		pss.before(request, response);
		try {
			Result check = SystemUtils.valid();
			pss.putCheckResult(check, request, response);
			if (check.isError()) {
				// A failed check answers with its message, and run is not called.
				return error(check.getErrMsg());
			}
			return run(ctx);
		} catch (KgException e) {
			logger.error(e, e);
			pss.error(e, request, response);
			// For a KgException its own text is appended to the prefix; any other exception
			// answers with the prefix alone.
			return error(getErrorMsg(ctx) + e.getMsg());
		} catch (Exception e) {
			logger.error(e, e);
			pss.exception(e, request, response);
			return error(getErrorMsg(ctx));
		} finally {
			// after runs on every path, including early returns and failures.
			pss.after(request, response);
		}
	}

	public static JSONObject error(String errorMsg) {
		JsonBean jb = new JsonBean();
		jb.setError(true);
		jb.setErrorMsg(errorMsg);
		return JSONObject.fromObject(jb);
	}

	/**
	 * 应答放入请求属性"result"，供签章存储在after中读取
	 */
	protected void setResult(RequestContext ctx, JsonBean jb) {
		ctx.request().setAttribute("result", jb);
	}

	/**
	 * 按配置的印章来源(SignType)由请求参数keySN、keyPassword、signVal、signindex组成取章参数
	 */
	protected KgSignParam getSignParam(RequestContext ctx) {
		KgSignParam signParam = new KgSignParam();
		String keySn = ctx.getParameter("keySN");
		String pwd = ctx.getParameter("keyPassword");
		String signVal = ctx.getParameter("signVal");
		int signIndex = ctx.getParameter("signindex", 0);
		// In KEY mode the key file path comes from keySN, and neither the documentId nor the seal
		// type is set; otherwise the server address and type are used. A blank signVal selects the
		// seal by signindex (0 when absent or not a number); otherwise it selects by name.
		ISignManager.SealType sealType = KgWebProperties.getSealType();
		if (ISignManager.SealType.KEY.equals(sealType)) {
			String keyPath = KgWebProperties.getKeyPath(keySn);
			if (StringUtils.isBlank(signVal)) {
				signParam.setWithIndexByKey(keyPath, pwd, signIndex);
			} else {
				signParam.setWithNameByKey(keyPath, pwd, signVal);
			}
		} else {
			String documentId = ctx.getParameter("documentId");
			String documentName = ctx.getParameter("documentName");
			if (StringUtils.isBlank(signVal)) {
				signParam.setWithIndexByServer(serverUrl, serverType, keySn, pwd, signIndex, documentId, documentName);
			} else {
				signParam.setWithNameByServer(serverUrl, serverType, keySn, pwd, signVal, documentId, documentName);
			}
			signParam.setGetSignType(sealType);
		}
		signParam.setAppName(ctx.getParameter("appName"));
		return signParam;
	}

	/**
	 * 页面提交的保护数据：KgProtectedData的JSON数组(fieldName、fieldDesc、encodeValue)
	 */
	protected String getProtectedData(RequestContext ctx) {
		return ctx.getParameter("protectedData");
	}

	protected List<KgProtectedData> getProtectedDataList(String protectedData) {
		List<KgProtectedData> list = new ArrayList<KgProtectedData>();
		// null, empty, "null" or "undefined" each yield an empty, modifiable list.
		if (!jsNotNull(protectedData)) {
			return list;
		}
		JSONArray array = JSONArray.fromObject(protectedData);
		for (int i = 0; i < array.size(); i++) {
			JSONObject item = array.getJSONObject(i);
			KgProtectedData data = new KgProtectedData();
			// optString gives "" for a missing key, so incomplete items still become entries.
			data.setFieldName(item.optString("fieldName"));
			data.setFieldDesc(item.optString("fieldDesc"));
			data.setEncodeValue(item.optString("encodeValue"));
			list.add(data);
		}
		return list;
	}

	/**
	 * 页面传来的值不为空，也不是"null"或"undefined"
	 */
	protected boolean jsNotNull(String value) {
		return StringUtils.isNotEmpty(value) && !"null".equals(value) && !"undefined".equals(value);
	}
}
