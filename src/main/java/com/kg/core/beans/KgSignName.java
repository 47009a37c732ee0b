/*
 * Defines the known signature field names as shared instances, each wrapping a string key, and
 * records encoding rules for some of them through a SignNameAnnot on the constant. When the class
 * initializes, the static block walks the public fields by reflection, registers every KgSignName
 * constant in allMap under its key, and stores any annotation in cacheMap. create reuses a
 * registered constant for a known key. getAnnot, getType and getEncodeType look the rules up by key, so
 * any instance with a matching key gets the same rules as the constant. Equality and hashing use
 * the key alone, compared case-sensitively.
 */
package com.kg.core.beans;

import com.kg.commons.KgObject;
import com.kg.core.beans.aid.EncodeType;
import com.kg.core.beans.aid.SignNameAnnot;
import com.kg.core.beans.aid.Utf8Type;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Title:KgSignName
 * </p>
 * <p>
 * Description: 印章字段名称模型,部分字段注有{@link SignNameAnnot}
 * </p>
 * 
 */
public class KgSignName extends KgObject
{
    private static final long serialVersionUID = 3675679057202910600L;

    /**
     * The field name this instance stands for; it is the lookup key in both maps and the only
     * input to equals, hashCode and toString.
     */
    private String key = null;
    /**
     * Maps a key to the annotation on its constant; only annotated constants have entries, so
     * unannotated keys get null from getAnnot.
     */
    private static Map<String, SignNameAnnot> cacheMap = new HashMap<String, SignNameAnnot>();

    /**
     * Maps a key to its registered constant; it is filled only by the static block, never by
     * create or the public constructor.
     */
    private static Map<String, KgSignName> allMap = new HashMap<String, KgSignName>();

    /**
     * Java runs static initializers top to bottom, so the two maps above exist before these
     * constants, and the static block must stay after the last constant: one declared below it
     * would still be null when read and would not be registered.
     */
    public static final KgSignName ORI_DATA = new KgSignName("ORI_DATA");
    public static final KgSignName SIGNATURE_TYPE = new KgSignName("signatureType");
    public static final KgSignName TEXTINFO = new KgSignName("textinfo");
    public static final KgSignName ENHANCE = new KgSignName("enhance");
    public static final KgSignName SIGNTYPE = new KgSignName("signType");
    public static final KgSignName SEALTYPE = new KgSignName("sealType");
    public static final KgSignName DIVID = new KgSignName("DivId");
    public static final KgSignName DIVLIST = new KgSignName("DivList");
    public static final KgSignName DOCUMENTID = new KgSignName("documentId");
    public static final KgSignName SIGNATUREORDER = new KgSignName("SignatureOrder");
    public static final KgSignName SIGNATUREIP = new KgSignName("SignatureIp");
    public static final KgSignName WEBCANCELORDER = new KgSignName("WebCancelOrder");
    public static final KgSignName STYLELEFT = new KgSignName("StyleLeft");
    public static final KgSignName STYLETOP = new KgSignName("StyleTop");
    public static final KgSignName JAVASIGN = new KgSignName("JavaSign");
    public static final KgSignName SIGNSERVER = new KgSignName("SignServer");
    public static final KgSignName IMGEXT = new KgSignName("ImgExt");
    public static final KgSignName SIGNATURE = new KgSignName("Signature");
    /**
     * Keys are case-sensitive, so "signatureType" in SIGNATURE_TYPE and "SignatureType" here are
     * two separate entries in allMap.
     */
    public static final KgSignName SIGNATURETYPE = new KgSignName("SignatureType");
    public static final KgSignName VERSION = new KgSignName("Version");
    public static final KgSignName PRINTCOUNT = new KgSignName("PrintCount");
    public static final KgSignName CHECK = new KgSignName("Check");
    public static final KgSignName PERCENT = new KgSignName("Percent");
    public static final KgSignName SIGNED = new KgSignName("Signed");
    public static final KgSignName SIGNEDLENGTH = new KgSignName("SignedLength");
    public static final KgSignName WINSTYLELEFT = new KgSignName("WinStyleLeft");
    public static final KgSignName WINSTYLETOP = new KgSignName("WinStyleTop");
    public static final KgSignName SAVEHISTORY = new KgSignName("SaveHistory");
    public static final KgSignName PERMISSIONNOTPASS = new KgSignName("PermissionNotPass");
    public static final KgSignName MUSTSIGNATURE = new KgSignName("MustSignature");
    public static final KgSignName SETPRINTED = new KgSignName("SetPrinted");
    public static final KgSignName WWFONTCOLOR = new KgSignName("WWFontColor");
    public static final KgSignName WWFONTSIZE = new KgSignName("WWFontSize");
    public static final KgSignName IDEAPOSTION = new KgSignName("IdeaPostion");
    public static final KgSignName SIGNATURESIZE = new KgSignName("SignatureSize");
    public static final KgSignName SIGNATURECOLOR = new KgSignName("SignatureColor");
    public static final KgSignName SHOWTIME = new KgSignName("ShowTime");
    public static final KgSignName UTF8CODE = new KgSignName("UTF8CODE");
    public static final KgSignName IMAGEDATATYPE = new KgSignName("ImageDataType");
    public static final KgSignName DELAYDRAWOTHERINFO = new KgSignName("DelayDrawOtherinfo");
    public static final KgSignName DRAWTEXTORDER = new KgSignName("DrawTextOrder");
    public static final KgSignName CERTCONTEXT = new KgSignName("CertContext");
    public static final KgSignName MODE = new KgSignName("MODE");
    public static final KgSignName SIGNEDDATA = new KgSignName("SignedData");
    public static final KgSignName TIMEFORMAT = new KgSignName("TimeFormat");
    public static final KgSignName BOLD = new KgSignName("Bold");
    /**
     * Sets only ansi, so getType returns whatever default SignNameAnnot declares for type.
     */
    @SignNameAnnot(ansi = EncodeType.BASE64_UTF_8_SIGN)
    public static final KgSignName DOCCONTROL = new KgSignName("DocControl");
    public static final KgSignName IMGWIDTH = new KgSignName("ImgWidth");
    public static final KgSignName IMGHEIGHT = new KgSignName("ImgHeight");
    public static final KgSignName CERTIFICATE = new KgSignName("Certificate");
    public static final KgSignName KEYSN = new KgSignName("KeySN");
    public static final KgSignName IMGVALUE = new KgSignName("ImgValue");
    public static final KgSignName DOCPROTECT = new KgSignName("DocProtect");
    public static final KgSignName CMWIDTH = new KgSignName("cmWidth");
    public static final KgSignName CMHEIGHT = new KgSignName("cmHeight");

    /**
     * 是否可以移动。
     */
    public static final KgSignName ENABLEMOVE = new KgSignName("EnableMove");

    @SignNameAnnot(ansi = EncodeType.ANSI)
    public static final KgSignName IEVERSION = new KgSignName("IeVersion");
    @SignNameAnnot(ansi = EncodeType.ANSI, type = Utf8Type.ANSI)
    public static final KgSignName SIGNATUREFONT = new KgSignName("SignatureFont");
    @SignNameAnnot(ansi = EncodeType.ANSI)
    public static final KgSignName SIGNATURETIME = new KgSignName("SignatureTime");
    @SignNameAnnot(ansi = EncodeType.ANSI, type = Utf8Type.ANSI)
    public static final KgSignName NOWTIME = new KgSignName("NowTime");
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.BASE64_GBK_SIGNSN)
    public static final KgSignName DOCVALUE = new KgSignName("DocValue");
    @SignNameAnnot(ansi = EncodeType.ANSI, type = Utf8Type.ANSI)
    public static final KgSignName SIGNTEXT = new KgSignName("SignText");
    @SignNameAnnot(ansi = EncodeType.ANSI, type = Utf8Type.UTF8_SIGNSN)
    public static final KgSignName DOCUMENTNAME = new KgSignName("documentName");
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN)
    public static final KgSignName FIELDXML = new KgSignName("FieldXML");
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.BASE64_GBK_SIGNSN)
    public static final KgSignName WEBDOCVALUE = new KgSignName("WebDocValue");
    @SignNameAnnot(type = Utf8Type.MD5, ansi = EncodeType.MD5)
    public static final KgSignName SIGNATUREVALUE = new KgSignName("SignatureValue");
    @SignNameAnnot(type = Utf8Type.UTF8, ansi = EncodeType.BASE64_UTF_8)
    public static final KgSignName SIGNATURENAME = new KgSignName("SignatureName");
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.ANSI)
    public static final KgSignName FIELDSLIST = new KgSignName("FieldsList");
    /**
     * UTF-8,ANSI
     */
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.ANSI)
    public static final KgSignName EXTPARAM = new KgSignName("ExtParam");
    /**
     * UTF-8,ANSI
     */
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.ANSI)
    public static final KgSignName EXTPARAM1 = new KgSignName("ExtParam1");
    /**
     * UTF-8,ANSI
     */
    @SignNameAnnot(type = Utf8Type.UTF8_SIGNSN, ansi = EncodeType.ANSI)
    public static final KgSignName EXTPARAM2 = new KgSignName("ExtParam2");

    // 登记所有公共常量及其注解
    static
    {
        // getFields lists public fields, inherited ones included, in no guaranteed order; any
        // field whose read fails or whose value is not a KgSignName is skipped by the instanceof
        // test below.
        Field[] fields = KgSignName.class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            KgSignName signname = null;
            Object sn = null;

            try
            {
                // For a static field the argument is ignored, so passing the class object reads
                // the constant's value.
                sn = field.get(KgSignName.class);
            } catch (IllegalArgumentException | IllegalAccessException e)
            {
            }
            if (sn instanceof KgSignName)
            {
                signname = (KgSignName)sn;
                // If two constants shared a key, the one met later would replace the earlier, and
                // because getFields has no fixed order the survivor could not be predicted.
                allMap.put(signname.key, signname);

                SignNameAnnot utf8AndBase64 = field.getAnnotation(SignNameAnnot.class);

                // Unannotated constants are still registered in allMap but get no cacheMap entry.
                if (null != utf8AndBase64)
                {
                    cacheMap.put(signname.key, utf8AndBase64);
                }
            }

        }
    }

    /**
     * 创建KgSignName对象字段名称
     * 
     * @param key 字段名称
     * @return 返回创建好的KgSignName对象，如果key值已存在，则直接返回已经存在的相关的名称对象
     */
    public static KgSignName create(String key)
    {
        // A known key returns the shared constant, so create("DocValue") == DOCVALUE; an unknown
        // key yields a fresh instance on each call that is never added to allMap, so two such
        // calls give distinct objects that are still equal.
        KgSignName signname = allMap.get(key);
        if (null == signname)
        {
            signname = new KgSignName(key);
        }
        return signname;
    }

    /**
     * Returns null for any key without an annotated constant, such as a name built by create from
     * a new key.
     */
    public Utf8Type getType()
    {

        SignNameAnnot utf8AndBase64 = this.getAnnot();
        if (null != utf8AndBase64)
        {
            return utf8AndBase64.type();
        }
        return null;
    }

    /**
     * Returns the annotation's EncodeType, and null when the key has no annotation.
     */
    public EncodeType getEncodeType()
    {
        SignNameAnnot utf8AndBase64 = this.getAnnot();
        if (null != utf8AndBase64)
        {
            return utf8AndBase64.ansi();
        }
        return null;
    }

    /**
     * The lookup goes by key, not identity, so new KgSignName("DocValue") gets the same annotation
     * as the DOCVALUE constant.
     */
    public SignNameAnnot getAnnot()
    {
        return cacheMap.get(this.key);
    }

    /**
     * Instances made here are not registered in allMap, and a null key is accepted.
     */
    public KgSignName(String name)
    {
        this.key = name;
    }

    /**
     * Returns the bare key, so concatenating the object into a string yields the field name.
     */
    @Override
    public String toString()
    {
        return key;
    }

    /**
     * Key-based hash that matches equals; a null key gives 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    /**
     * Equal when the keys match exactly, case included, or are both null; the getClass test rules
     * out subclasses.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        KgSignName other = (KgSignName)obj;
        if (key == null)
        {
            if (other.key != null)
            {
                return false;
            }
        } else if (!key.equals(other.key))
        {
            return false;
        }
        return true;
    }

    /**
     * Prints every registered key with its constant, which shows what the static block found.
     */
    public static void main(String[] args)
    {
        System.out.println(KgSignName.allMap);
    }
}
