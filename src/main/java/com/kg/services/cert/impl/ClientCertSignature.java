package com.kg.services.cert.impl;

/**
 * 客户端证书签名实现类
 */
public class ClientCertSignature extends KeyCertSignature {
}
