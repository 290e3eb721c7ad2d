/*
 * Enumerates two database types, Mysql and Sqlserver, for callers to choose between.
 */
package com.renrovio.utility.enumclass;

public enum DBTypeEnum {

	Mysql,
	Sqlserver
}
