package SyriVex;

/**
 * The CriteriaDateFilter rewrite of date criteria. The API takes no date criteria, so every date
 * condition stays with the engine and nothing is rewritten.
 */
public class DateFilter extends StatementFilter {

    public DateFilter(SessionContext session) {
        // The session is the filter's only state.
        setSession(session);
    }
}
