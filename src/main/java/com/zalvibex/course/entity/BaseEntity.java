/*
 * Serializable base type whose fixed serialVersionUID is the value JDK deserialization compares
 * against.
 */
package com.zalvibex.course.entity;

import java.io.Serializable;

/**
 * *Description : 所有实体的父类<br>
 * 没有实现自定义序列化方案,所有数据序列化通过JDK实现完成
 */
public class BaseEntity implements Serializable {

	private static final long serialVersionUID = -7995717179024306707L;


}
