/*
 * Adds nothing to the generic schema statistics visitor, so it behaves exactly like it.
 */
package com.alibaba.druid.sql.dialect.hive.visitor;

import com.alibaba.druid.sql.visitor.SchemaStatVisitor;

public class HiveSchemaStatVisitor extends SchemaStatVisitor {
}
