/*
 * Carries the description of one seal placed on a document: who signed and with which key, where
 * the image sits and how large it is, the signing application and order, and the protected field
 * values as a list of KgProtectedData. Position, size and time are kept as strings and are not
 * parsed or checked here. Instances compare and hash by signatureId alone, so two objects with the
 * same id count as the same seal in sets, maps and list lookups even when every other field
 * differs.
 */
package com.kg.core.beans;

import com.kg.commons.annotations.NoJson;

import java.util.List;

/**
 * <p>
 * Title:KgSealInfo
 * </p>
 * <p>
 * Description: 印章信息类
 * </p>
 * 
 */
public class KgSealInfo
{
    /**
     * 印章类型
     */
    private String mode;

    /**
     * 是否是受保护的XML
     */
    @NoJson
    private boolean isXmlProtected;

    /**
     * 备用参数
     */
    private String extParam;

    /**
     * 备用参数1
     */
    private String extParam1;

    /**
     * 备用参数2
     */
    private String extParam2;

    /**
     * 文档ID
     */
    private String documentId;

    /**
     * 签章Id，印章的唯一标识。
     */
    private String signatureId;

    /**
     * 签章的IP
     */
    private String signatureIp;

    /**
     * 签章人证书序列号
     */
    private String keySn;

    /**
     * 签章单位
     */
    private String unitName;

    /**
     * 印章名称
     * 
     */
    private String signName;

    /**
     * 印章序列号
     * 
     */
    private String signSn;

    /**
     * 签名的用户名称
     * 
     */
    private String userName;
    /**
     * 签名时间
     */
    private String datetime;

    /**
     * 印章的左边坐标
     * 
     */
    private String styleLeft;
    /**
     * 印章的上层坐标
     * 
     */
    private String styleTop;
    /**
     * 印章的对应的DOM节点的ID
     * 
     */
    private String elemId;

    /**
     * 印章的宽度
     * 
     */
    private String imgWidth;
    /**
     * 印章的高度
     * 
     */
    private String imgHeight;

    /**
     * 印章关联的数据。
     * 
     */
    private List<KgProtectedData> protectedData;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 签章序号
     * 
     */
    private String signatureOrder;

    /**
     * 能够移动
     * 
     */
    private boolean enableMove;

    /**
     * 签章文本
     */
    private String signText;
    /**
     * 签名的标识
     */
    private boolean signed;

    /**
     * Returns the signed flag, which stays false until setSigned is called, as with every boolean
     * field here that has no initializer.
     */
    public boolean isSigned()
    {
        return signed;
    }

    public void setSigned(boolean signed)
    {
        this.signed = signed;
    }

    /**
     * Reads the isXmlProtected field; the accessor pair uses the property name xmlProtected rather
     * than the field's own name.
     */
    public boolean isXmlProtected()
    {
        return isXmlProtected;
    }

    public void setXmlProtected(boolean isXmlProtected)
    {
        this.isXmlProtected = isXmlProtected;
    }

    public String getExtParam()
    {
        return extParam;
    }

    public void setExtParam(String extParam)
    {
        this.extParam = extParam;
    }

    public String getElemId()
    {
        return elemId;
    }

    public void setElemId(String elemId)
    {
        this.elemId = elemId;
    }

    public String getExtParam1()
    {
        return extParam1;
    }

    public void setExtParam1(String extParam1)
    {
        this.extParam1 = extParam1;
    }

    public String getExtParam2()
    {
        return extParam2;
    }

    public void setExtParam2(String extParam2)
    {
        this.extParam2 = extParam2;
    }

    public String getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public String getSignatureId()
    {
        return signatureId;
    }

    /**
     * Changing the id of an object already held in a HashSet or used as a HashMap key changes its
     * hash code, so later lookups for it will fail.
     */
    public void setSignatureId(String signatureId)
    {
        this.signatureId = signatureId;
    }

    public String getSignatureIp()
    {
        return signatureIp;
    }

    public void setSignatureIp(String signatureIp)
    {
        this.signatureIp = signatureIp;
    }

    public String getKeySn()
    {
        return keySn;
    }

    public void setKeySn(String keySn)
    {
        this.keySn = keySn;
    }

    public String getUnitName()
    {
        return unitName;
    }

    public void setUnitName(String unitName)
    {
        this.unitName = unitName;
    }

    public String getSignName()
    {
        return signName;
    }

    public void setSignName(String signName)
    {
        this.signName = signName;
    }

    public String getSignSn()
    {
        return signSn;
    }

    public void setSignSn(String signSn)
    {
        this.signSn = signSn;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * The time is held as whatever string the setter received; no format is enforced here.
     */
    public String getDatetime()
    {
        return datetime;
    }

    public void setDatetime(String datetime)
    {
        this.datetime = datetime;
    }

    /**
     * Coordinates are strings, so callers must parse them before doing any arithmetic.
     */
    public String getStyleLeft()
    {
        return styleLeft;
    }

    public void setStyleLeft(String styleLeft)
    {
        this.styleLeft = styleLeft;
    }

    public String getStyleTop()
    {
        return styleTop;
    }

    public void setStyleTop(String styleTop)
    {
        this.styleTop = styleTop;
    }

    public String getImgWidth()
    {
        return imgWidth;
    }

    public void setImgWidth(String imgWidth)
    {
        this.imgWidth = imgWidth;
    }

    public String getImgHeight()
    {
        return imgHeight;
    }

    public void setImgHeight(String imgHeight)
    {
        this.imgHeight = imgHeight;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this object; it
     * is null until setProtectedData is called.
     */
    public List<KgProtectedData> getProtectedData()
    {
        return protectedData;
    }

    /**
     * Keeps the given reference without copying it and accepts null.
     */
    public void setProtectedData(List<KgProtectedData> protectedData)
    {
        this.protectedData = protectedData;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getSignatureOrder()
    {
        return signatureOrder;
    }

    public void setSignatureOrder(String signatureOrder)
    {
        this.signatureOrder = signatureOrder;
    }

    public boolean isEnableMove()
    {
        return enableMove;
    }

    public void setEnableMove(boolean enableMove)
    {
        this.enableMove = enableMove;
    }

    public String getSignText()
    {
        return signText;
    }

    public void setSignText(String signText)
    {
        this.signText = signText;
    }

    /**
     * Hashes signatureId only, matching equals; for example, a signatureId of "A" gives 31 * 1 +
     * 65 = 96, and a null id gives 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.signatureId == null) ? 0 : this.signatureId.hashCode());
        return result;
    }

    /**
     * Treats two seals as equal when their signatureId values are equal or both null; the getClass
     * test means an instance of a subclass never equals a plain KgSealInfo.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        KgSealInfo other = (KgSealInfo)obj;
        if (this.signatureId == null)
        {
            if (other.signatureId != null)
                return false;
        } else if (!this.signatureId.equals(other.signatureId))
            return false;
        return true;
    }

    public String getMode()
    {
        return mode;
    }

    /**
     * Any string is accepted; no check against known modes happens here.
     */
    public void setMode(String mode)
    {
        this.mode = mode;
    }

    @Override
    public String toString()
    {
		// protectedData is expanded through List.toString, which calls each
		// KgProtectedData.toString and so prints every protected value both as plain text and
		// encoded.
		return "KgSealInfo [isXmlProtected=" + this.isXmlProtected
				+ ", extParam=" + this.extParam + ", extParam1=" + this.extParam1
				+ ", extParam2=" + this.extParam2 + ", documentId=" + this.documentId
				+ ", signatureId=" + this.signatureId + ", signatureIp=" + this.signatureIp
				+ ", keySn=" + this.keySn + ", unitName=" + this.unitName
				+ ", signName=" + this.signName + ", signSn=" + this.signSn
				+ ", userName=" + this.userName + ", datetime=" + this.datetime
				+ ", styleLeft=" + this.styleLeft + ", styleTop=" + this.styleTop
				+ ", elemId=" + this.elemId + ", imgWidth=" + this.imgWidth
				+ ", imgHeight=" + this.imgHeight + ", protectedData=" + this.protectedData
				+ ", appName=" + this.appName + ", signatureOrder="
				+ this.signatureOrder + ", enableMove=" + this.enableMove
				+ ", signText=" + this.signText + ", signed=" + this.signed + "]";
    }

}
