/*
 * Checks QueryParametrization.parameterize, which replaces the literals of a query with
 * placeholders. With true, the placeholders are numbered @n and keywords come out lower-case, with
 * whitespace collapsed. With false, each placeholder is ?. A query with no literal to replace, or
 * a statement such as exec, gives null.
 */
package com.alvero.problems.sql;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class QueryParametrizationTest {
    @Test
    void queriesDifferingInLiteralsGetOneShape() {
        String shape = "select name from users where id = @1 and city = @2";
        // Both queries differ in case, line breaks and literal values, one using an N-prefixed
        // string, yet both map to the same shape.
        assertEquals(shape, QueryParametrization.parameterize("SELECT name FROM users WHERE id = 5 AND city = 'Oslo'", true));
        assertEquals(shape, QueryParametrization.parameterize("select name\n from users where id = 42 and city = N'Bergen'", true));
    }

    @Test
    void literalsAfterNestedListStayInScope() {
        assertEquals("select * from t where a in (?,?) and b = ?",
                QueryParametrization.parameterize("select * from t where a in (1,2) and b = 3", false));
        // The existing @1 is kept, so the new placeholders go on from it: 7 becomes @2 and 'x'
        // inside upper() becomes @3.
        assertEquals("update t set a = @2, b = upper(@3) where id = @1",
                QueryParametrization.parameterize("update t set a = 7, b = upper('x') where id = @1", true));
    }

    @Test
    void onlyLiteralsInScopeOfDataStatements() {
        assertEquals("insert into t (a, b) values (@1, @2)", QueryParametrization.parameterize("insert into t (a, b) values (1, 'q')", true));
        // The 10 after top stays as it is, while -1.5 becomes a single placeholder together with
        // its sign.
        assertEquals("select top 10 name from t where x = ?", QueryParametrization.parameterize("select top 10 name from t where x = -1.5", false));
        assertNull(QueryParametrization.parameterize("select name from t", true));
        assertNull(QueryParametrization.parameterize("exec proc 1", true));
    }
}
