/*
 * Extends the generic SQL visitor with callbacks for ODPS-specific nodes: twenty-two pairs, each a
 * boolean visit and a void endVisit taking the same node type. The types include statements such
 * as create table, insert, analyze, read, grant and the show commands, along with the ODPS select
 * query block, a UDTF select item, a values table source and six nested statistic clause kinds. An
 * implementing class must supply every pair, since the interface gives no default bodies. Java
 * picks the overload from the argument's declared type, so each node kind reaches only its own
 * pair.
 */
package com.alibaba.druid.sql.dialect.odps.visitor;

import com.alibaba.druid.sql.dialect.odps.ast.OdpsAddStatisticStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsAnalyzeTableStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsCreateTableStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsGrantStmt;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsInsert;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsInsertStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsListStmt;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsReadStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsRemoveStatisticStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsSelectQueryBlock;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsSetLabelStatement;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsShowGrantsStmt;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsShowPartitionsStmt;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsShowStatisticStmt;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsStatisticClause;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsUDTFSQLSelectItem;
import com.alibaba.druid.sql.dialect.odps.ast.OdpsValuesTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

public interface OdpsASTVisitor extends SQLASTVisitor {
    /**
     * Every pair lists endVisit before visit; that order carries no meaning for callers.
     */
    void endVisit(OdpsCreateTableStatement x);

    boolean visit(OdpsCreateTableStatement x);

    void endVisit(OdpsInsertStatement x);

    boolean visit(OdpsInsertStatement x);

    /**
     * The insert statement and OdpsInsert are distinct types with separate pairs, so handling one
     * does not cover the other.
     */
    void endVisit(OdpsInsert x);

    boolean visit(OdpsInsert x);

    void endVisit(OdpsUDTFSQLSelectItem x);

    boolean visit(OdpsUDTFSQLSelectItem x);

    void endVisit(OdpsShowPartitionsStmt x);

    boolean visit(OdpsShowPartitionsStmt x);

    void endVisit(OdpsShowStatisticStmt x);

    boolean visit(OdpsShowStatisticStmt x);

    void endVisit(OdpsSetLabelStatement x);

    boolean visit(OdpsSetLabelStatement x);

    void endVisit(OdpsSelectQueryBlock x);

    boolean visit(OdpsSelectQueryBlock x);

    void endVisit(OdpsAnalyzeTableStatement x);

    boolean visit(OdpsAnalyzeTableStatement x);

    void endVisit(OdpsAddStatisticStatement x);

    boolean visit(OdpsAddStatisticStatement x);

    void endVisit(OdpsRemoveStatisticStatement x);

    boolean visit(OdpsRemoveStatisticStatement x);

    /**
     * Each statistic clause kind from here on is a nested type of OdpsStatisticClause and has its
     * own pair, down to ColumnMin.
     */
    void endVisit(OdpsStatisticClause.TableCount x);

    boolean visit(OdpsStatisticClause.TableCount x);

    void endVisit(OdpsStatisticClause.ExpressionCondition x);

    boolean visit(OdpsStatisticClause.ExpressionCondition x);

    void endVisit(OdpsStatisticClause.NullValue x);

    boolean visit(OdpsStatisticClause.NullValue x);

    void endVisit(OdpsStatisticClause.ColumnSum x);

    boolean visit(OdpsStatisticClause.ColumnSum x);

    void endVisit(OdpsStatisticClause.ColumnMax x);

    boolean visit(OdpsStatisticClause.ColumnMax x);

    void endVisit(OdpsStatisticClause.ColumnMin x);

    boolean visit(OdpsStatisticClause.ColumnMin x);

    void endVisit(OdpsReadStatement x);

    boolean visit(OdpsReadStatement x);

    void endVisit(OdpsShowGrantsStmt x);

    boolean visit(OdpsShowGrantsStmt x);

    void endVisit(OdpsListStmt x);

    boolean visit(OdpsListStmt x);

    void endVisit(OdpsGrantStmt x);

    boolean visit(OdpsGrantStmt x);

    void endVisit(OdpsValuesTableSource x);

    boolean visit(OdpsValuesTableSource x);
}
