/*
 * Provides web-service operations for signing and verification. The signing operations resolve a
 * seal through an ISignManager chosen by the configured seal type: a local key path, or a
 * configured signature server. They then build a KgSignatureExec. The verification, certificate,
 * image and field-reading operations parse the incoming signature string with
 * KgSignatureSpi.create and delegate to it. No state is kept between calls except the logger. Most
 * handlers turn a KgException into an IllegalArgumentException carrying its message, and other
 * exceptions into a RuntimeException.
 */
package com.kg.web.ws.impl;

import com.kg.commons.KgCommonsError;
import com.kg.commons.KgException;
import com.kg.commons.factory.NoProxyKgFactory;
import com.kg.core.KgSignatureExec;
import com.kg.core.KgSignatureSpi;
import com.kg.core.beans.KgProtectedData;
import com.kg.core.beans.KgSignName;
import com.kg.core.beans.KgSignatureInfo;
import com.kg.services.base.beans.KgReusltName;
import com.kg.services.base.beans.KgSignParam;
import com.kg.services.base.beans.Result;
import com.kg.services.base.beans.enums.ServerType;
import com.kg.services.base.beans.enums.SignMethod;
import com.kg.services.sign.ISignManager;
import com.kg.services.sign.impl.ServerSignManager;
import com.kg.services.sign.impl.SignInfo;
import com.kg.utils.KgWebProperties;
import com.kg.web.ws.ISignatureService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.jws.WebService;

import org.apache.log4j.Logger;

/**
 * 客户端接口实现，便携化实现类
 * 
 */
@WebService(name = "signatureService" )
public class SignatureServiceImpl implements ISignatureService {
	/**
	 * Shared by every operation; each caught failure is logged with its stack trace before being
	 * rethrown.
	 */
	private static final Logger logger = Logger.getLogger(SignatureServiceImpl.class);

	/**
	 * 通过接口获取签名信息列表
	 */
	public List<SignInfo> GetSignatureByKey(String keySN) {

		KgSignParam signParam = null;

		// With the KEY seal type, the seal is read from the key file path mapped from keySN; any
		// other type queries the configured server using keySN.
		if (ISignManager.SealType.KEY.equals(KgWebProperties.getSealType())) {
			signParam = new KgSignParam().setByKey(KgWebProperties.getKeyPath(keySN));
		} else {
			signParam = new KgSignParam().setByServer(KgWebProperties.get("iSignatureServer.url"),
					ServerType.getType(KgWebProperties.get("ServerType")), keySN, null, null);
		}

		List<SignInfo> list = null;
		try {
			// The manager is chosen by the same seal type used above, so the parameter's source
			// matches the manager that reads it.
			ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class,
					KgWebProperties.getSealType());
			list = signManager.getSignInfos(signParam);
		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		}

		return list;
	}

	/**
	 * 创建并进行签名
	 */
	public String runSignatureByTag(KgSignParam kgSignParam, String propString, List<KgProtectedData> kgProtectedDatas,
			Properties prop) {

		// The caller's kgSignParam is modified in place: a server manager forces SERVER type plus
		// the configured URL and server type, while any other manager gets the key path derived
		// from the key serial.
		ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class, KgWebProperties.getSealType());

		if (signManager instanceof ServerSignManager) {
			kgSignParam.setGetSignType(ISignManager.SealType.SERVER);
			kgSignParam.setKeyUrl(KgWebProperties.get("iSignatureServer.url"));
			kgSignParam.setServerType(ServerType.getType(KgWebProperties.get("ServerType")));

		} else {
			kgSignParam.setKeyUrl(KgWebProperties.getKeyPath(kgSignParam.getKeySn()));
		}

		// 默认使用签章名称
		if (kgSignParam.getSignMethod() == null) {
			kgSignParam.setSignMethod(SignMethod.GETSIGN_BY_NAME);
		}

		String signature = null;

		try {
			SignInfo signinfo = signManager.loadSignInfo(kgSignParam);
			// This exception is not a KgException, so it leaves the method unchanged rather than
			// through the catch below.
			if (signinfo == null) {
				logger.error(kgSignParam);
				throw new IllegalArgumentException("签章不存在");
			}

			String documentId = null;
			String documentName = null;

			// prop is optional; when null, both document id and name reach KgSignatureExec.create
			// as null.
			if (prop != null) {
				documentName = prop.getProperty("documentName");
				documentId = prop.getProperty("documentId");
			}

			KgSignatureExec exec = KgSignatureExec.create(signinfo, documentId, documentName);
			// propString holds comma-separated name=value pairs. For "a=1,,b=x=y", a gets "1", the
			// empty entry is skipped, and b gets "x=y" because only the first '=' splits. Entries
			// without '=' are ignored.
			if (propString != null && propString.length() != 0) {
				for (String string : propString.split(",")) {

					if (string == null || string.length() == 0) {
						continue;
					}

					int i = string.indexOf("=");
					if (i != -1) {
						exec.SetProp(new KgSignName(string.substring(0, i)), string.substring(i + 1));
					}

				}

			}
			// No signature info is passed here, unlike runSignature, which forwards the caller's.
			signature = exec.runSignature(null, kgProtectedDatas);

		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		}
		return signature;
	}

	/**
	 * 签名
	 */
	public String runSignature(KgSignParam kgSignParam, List<KgProtectedData> kgProtectedDatas,
			KgSignatureInfo kgSignatureInfo, Properties prop) {

		// The seal is resolved and defaulted exactly as in runSignatureByTag, but without property
		// pairs.
		ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class, KgWebProperties.getSealType());

		if (signManager instanceof ServerSignManager) {
			kgSignParam.setGetSignType(ISignManager.SealType.SERVER);
			kgSignParam.setKeyUrl(KgWebProperties.get("iSignatureServer.url"));
			kgSignParam.setServerType(ServerType.getType(KgWebProperties.get("ServerType")));

		} else {
			kgSignParam.setKeyUrl(KgWebProperties.getKeyPath(kgSignParam.getKeySn()));
		}

		// 默认使用签章名称
		if (kgSignParam.getSignMethod() == null) {
			kgSignParam.setSignMethod(SignMethod.GETSIGN_BY_NAME);
		}

		String signature = null;
		try {

			SignInfo signinfo = signManager.loadSignInfo(kgSignParam);
			if (signinfo == null) {
				logger.error(kgSignParam);
				throw new IllegalArgumentException("签章不存在");
			}

			String documentId = null;
			String documentName = null;

			if (prop != null) {
				documentName = prop.getProperty("documentName");
				documentId = prop.getProperty("documentId");
			}

			KgSignatureExec exec = KgSignatureExec.create(signinfo, documentId, documentName);

			signature = exec.runSignature(kgSignatureInfo, kgProtectedDatas);

		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
		return signature;

	}

	/**
	 * 执行证书验证
	 */
	public String runCert(String signature) {
		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			// Certificate checking uses the configured signature server URL. Here a KgException
			// becomes a RuntimeException, not an IllegalArgumentException.
			return exec.runCert(KgWebProperties.get("iSignatureServer.url"));
		} catch (KgException e) {

			logger.error(e, e);
			throw new RuntimeException(e.getMsg(), e);
		} catch (Exception e) {

			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 验证签名结果，并获取校验信息 校验正确返回:null 校验错误，返回错误信息
	 */
	public List<String> checkSignature(String signature, List<KgProtectedData> kgProtectedDatas) {
		try {

			KgSignatureSpi exec = KgSignatureSpi.create(signature);

			Result result = exec.verifySignature(kgProtectedDatas);

			// Success returns null; on failure the caller gets the error messages stored in the
			// result under the data-error key.
			if (!result.isError()) {
				return null;
			}

			return result.get(KgReusltName.RESULT_VALID_DATA_ERRORMSG);

		} catch (KgException e) {

			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);

		} catch (Exception e) {

			logger.error(e, e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * 验证签名结果 true通过 false未通过
	 */
	public boolean verifySign(String signature, List<KgProtectedData> kgProtectedDatas) {
		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			// Returns the boolean outcome directly, also checking against the configured server
			// URL.
			return exec.verifySign(kgProtectedDatas, KgWebProperties.get("iSignatureServer.url"));
		} catch (KgException e) {

			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);

		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * 获取签名图片
	 */
	public byte[] getSignImg(String signature, int imgType) {
		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			BufferedImage bi = exec.getSignatureImage(imgType);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The image is always encoded as PNG whatever imgType is. An IOException becomes a
				// picture-error KgException, which the outer catch turns into an
				// IllegalArgumentException.
				ImageIO.write(bi, "png", baos);
			} catch (IOException e) {
				throw new KgException(KgCommonsError.SYSTEM_PICTURE_ERROR);
			}

			return baos.toByteArray();

		} catch (KgException e) {

			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);

		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * 验证证书
	 */
	public Result verifyCert(String signature) {
		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			// Returns the full Result so the caller can inspect details, instead of a boolean.
			return exec.verifyCert(KgWebProperties.get("iSignatureServer.url"));
		} catch (KgException e) {

			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);

		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * 修改加密锁的密码
	 */
	public void changPwd(KgSignParam kgSignParam, String newPwd) {
		try {

			ISignManager signManager = NoProxyKgFactory.getManager(ISignManager.class,
					KgWebProperties.getSealType());

			// The parameter is resolved as in the signing operations, so the password change goes
			// to the same seal source.
			if (signManager instanceof ServerSignManager) {
				kgSignParam.setGetSignType(ISignManager.SealType.SERVER);
				kgSignParam.setKeyUrl(KgWebProperties.get("iSignatureServer.url"));
				kgSignParam.setServerType(ServerType.getType(KgWebProperties.get("ServerType")));

			} else {
				kgSignParam.setKeyUrl(KgWebProperties.getKeyPath(kgSignParam.getKeySn()));
			}

			// 默认使用签章名称
			if (kgSignParam.getSignMethod() == null) {
				kgSignParam.setSignMethod(SignMethod.GETSIGN_BY_NAME);
			}

			// Only KgException is caught here; other runtime failures propagate unchanged.
			signManager.changePwd(kgSignParam, newPwd);

		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		}

	}

	/**
	 * 获取签署标识内的数据
	 * 
	 * 
	 */
	public String getKey(String signature, String key) {
		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			// The plain key string is wrapped as a KgSignName before lookup in the parsed
			// signature.
			return exec.get(new KgSignName(key));
		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getDivId(String signature) {

		try {
			KgSignatureSpi exec = KgSignatureSpi.create(signature);
			// Returns the element id recorded in the signature's seal info.
			return exec.getKgSealInfo().getElemId();

		} catch (KgException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e.getMsg(), e);
		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
	}
}
