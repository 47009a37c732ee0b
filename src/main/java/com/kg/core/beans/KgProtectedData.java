/*
 * Holds one named field guarded by a seal, keeping its value both as plain text and in the form
 * Base64Util produces from its UTF-8 bytes. Each setter of either form recomputes the other, so
 * the last setter called decides both. getFieldValue decodes encodeValue whenever it is present.
 */
package com.kg.core.beans;

import com.kg.commons.KgObject;
import com.kg.commons.annotations.NoJson;
import com.kg.commons.utils.Base64Util;

import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Title:KgProtectedData
 * </p>
 * <p>
 * Description: 印章保护数据域，用于存放印章关联的数据域的内容。
 * <p>
 * 该类可以序列化并且反序列化为json字符串。{@link KgProtectedData#fieldValue}
 * 字段使用@{@link NoJson}进行标注，序列化时以{@link KgProtectedData#encodeValue}代替。
 * </p>
 * 
 */
public class KgProtectedData extends KgObject
{
    private static final long serialVersionUID = -7129110170202503626L;

    /**
     * 属性名称
     * 
     */
    private String fieldName;

    /**
     * 属性描述
     * 
     */
    private String fieldDesc;

    /**
     * 属性值
     * 
     */
    @NoJson
    private String fieldValue;

    /**
     * 属性值的Base64编码
     * 
     */
    private String encodeValue;

    /**
     * Leaves every field null, so getEncodeValue needs a value set first, because it encodes
     * fieldValue whenever encodeValue is null.
     */
    public KgProtectedData()
    {
        super();
    }

    public KgProtectedData(String fieldName, String fieldDesc, String fieldValue)
    {
        super();
        // Nulls become empty strings so that the encoding step below can call getBytes on
        // fieldValue.
        this.fieldDesc = null == fieldDesc ? "" : fieldDesc;
        this.fieldName = null == fieldName ? "" : fieldName;
        this.fieldValue = null == fieldValue ? "" : fieldValue;
        this.setEncodeValue();
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public String getFieldDesc()
    {
        return fieldDesc;
    }

    public void setFieldDesc(String fieldDesc)
    {
        this.fieldDesc = fieldDesc;
    }

    /**
     * Stores the encoded form and decodes it into fieldValue so both stay in step; the argument
     * must not be null, because getBytes is called on it.
     */
    public void setEncodeValue(String encodeValue)
    {
        this.encodeValue = encodeValue;
        try
        {
            // UTF-8 is a charset every Java platform must support, so the empty catch below is not
            // expected to run.
            this.fieldValue = Base64Util.decode(this.encodeValue.getBytes("UTF-8"), "UTF-8", null);
        } catch (UnsupportedEncodingException e)
        {
        }
    }

    /**
     * Recomputes encodeValue from fieldValue; every caller first replaces a null fieldValue with
     * an empty string.
     */
    private void setEncodeValue()
    {
        try
        {
            this.encodeValue = Base64Util.encode(this.fieldValue.getBytes("UTF-8"), "UTF-8", null);
        } catch (UnsupportedEncodingException e)
        {
        }
    }

    public String getEncodeValue()
    {
        // The encoded form is computed on demand here but not stored, so each such call encodes
        // again.
        if (null == this.encodeValue)
        {
            try
            {
                return Base64Util.encode(this.fieldValue.getBytes("UTF-8"), "UTF-8", null);
            } catch (UnsupportedEncodingException e)
            {
            }
        }
        return this.encodeValue;
    }

    public String getFieldValue()
    {
        // Decoding the stored encodeValue instead of returning fieldValue makes the encoded form
        // the source of the result.
        if (null != this.encodeValue)
        {
            try
            {
                return Base64Util.decode(this.encodeValue.getBytes("UTF-8"), "UTF-8", null);
            } catch (UnsupportedEncodingException e)
            {
            }
        }
        return this.fieldValue;
    }

    public void setFieldValue(String fieldValue)
    {
        this.fieldValue = null == fieldValue ? "" : fieldValue;
        this.setEncodeValue();
    }

    @Override
    public String toString()
    {
		return "KgProtectedData [fieldName=" + this.fieldName
				+ ", fieldDesc=" + this.fieldDesc
				+ ", fieldValue=" + this.fieldValue
				+ ", encodeValue=" + this.encodeValue + "]";
    }

}
