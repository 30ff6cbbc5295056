parser grammar SqlParser;

options { tokenVocab = SqlLexer; }

script: statement? (SEMI statement?)* EOF;

statement: selectStatement | insertStatement | updateStatement | deleteStatement;

selectStatement: queryExpression ((UNION ALL? | EXCEPT | INTERSECT) queryExpression)* orderByClause?;

queryExpression: querySpecification | LPAREN selectStatement RPAREN;

querySpecification
    : SELECT (ALL | DISTINCT)? topClause? selectElement (COMMA selectElement)*
      (INTO fullName)? (FROM tableSource (COMMA tableSource)*)? (WHERE searchCondition)?
      (GROUP BY expression (COMMA expression)*)? (HAVING searchCondition)?
    ;

topClause: TOP (DECIMAL | LOCAL_ID | LPAREN expression RPAREN) PERCENT? (WITH TIES)?;

selectElement
    : STAR
    | fullName DOT STAR
    | (id | LOCAL_ID) EQ expression
    | expression (AS? (id | STRING))?
    ;

orderByClause
    : ORDER BY orderItem (COMMA orderItem)*
      (OFFSET expression (ROW | ROWS) (FETCH (FIRST | NEXT) expression (ROW | ROWS) ONLY)?)?
    ;

orderItem: expression (ASC | DESC)?;

tableSource: tablePrimary joinPart*;

tablePrimary
    : fullName (AS? id)? tableHints?
    | LPAREN selectStatement RPAREN AS? id
    | LPAREN tableSource RPAREN
    | functionCall (AS? id)?
    ;

tableHints: WITH LPAREN id (COMMA id)* RPAREN;

joinPart
    : (INNER | (LEFT | RIGHT | FULL) OUTER?)? JOIN tablePrimary ON searchCondition
    | CROSS JOIN tablePrimary
    | (CROSS | OUTER) APPLY tablePrimary
    ;

insertStatement
    : INSERT topClause? INTO? fullName tableHints? (LPAREN fullName (COMMA fullName)* RPAREN)?
      (VALUES LPAREN expressionList RPAREN (COMMA LPAREN expressionList RPAREN)* | selectStatement | DEFAULT VALUES)
    ;

updateStatement
    : UPDATE topClause? (fullName tableHints? | LOCAL_ID) SET updateElem (COMMA updateElem)*
      (FROM tableSource (COMMA tableSource)*)? (WHERE searchCondition)?
    ;

updateElem: (fullName | LOCAL_ID) (EQ | PLUS_ASSIGN | MINUS_ASSIGN | MULT_ASSIGN | DIV_ASSIGN) expression;

deleteStatement
    : DELETE topClause? FROM? (fullName tableHints? | LOCAL_ID)
      (FROM tableSource (COMMA tableSource)*)? (WHERE searchCondition)?
    ;

searchCondition: searchAnd (OR searchAnd)*;

searchAnd: searchFactor (AND searchFactor)*;

searchFactor: NOT* (predicate | LPAREN searchCondition RPAREN);

predicate
    : EXISTS LPAREN selectStatement RPAREN
    | expression comparisonOperator (ALL | SOME | ANY) LPAREN selectStatement RPAREN
    | expression comparisonOperator expression
    | expression NOT? BETWEEN expression AND expression
    | expression NOT? IN LPAREN (selectStatement | expressionList) RPAREN
    | expression NOT? LIKE expression (ESCAPE expression)?
    | expression IS NOT? NULL
    ;

comparisonOperator: EQ | NE | LT | LE | GT | GE;

expressionList: expression (COMMA expression)*;

expression
    : primary
    | (PLUS | MINUS | BIT_NOT) expression
    | expression (STAR | DIVIDE | MODULE) expression
    | expression (PLUS | MINUS | CONCAT | BIT_AND | BIT_OR | BIT_XOR) expression
    | expression COLLATE id
    ;

primary
    : constant
    | NULL
    | DEFAULT
    | LOCAL_ID
    | PARAMETER
    | CASE expression (WHEN expression THEN expression)+ (ELSE expression)? END
    | CASE (WHEN searchCondition THEN expression)+ (ELSE expression)? END
    | CAST LPAREN expression AS dataType RPAREN
    | functionCall
    | fullName
    | LPAREN selectStatement RPAREN
    | LPAREN expression RPAREN
    ;

functionCall
    : (fullName | LEFT | RIGHT) LPAREN (STAR | DISTINCT? expressionList)? RPAREN
      (OVER LPAREN (PARTITION BY expressionList)? orderByClause? RPAREN)?
    ;

dataType: id (LPAREN (DECIMAL | id) (COMMA DECIMAL)? RPAREN)?;

constant
    : STRING
    | BINARY
    | MONEY
    | (PLUS | MINUS)? (DECIMAL | REAL | FLOAT)
    ;

fullName: id (DOT id)*;

id
    : ID | SQUARE_BRACKET_ID | DOUBLE_QUOTE_ID
    | FIRST | NEXT | ROW | ROWS | ONLY | OFFSET | FETCH | TIES | PERCENT | APPLY | PARTITION | ESCAPE
    ;
