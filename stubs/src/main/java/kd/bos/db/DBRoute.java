// Stand-in for the platform's database route: every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute workflow = new DBRoute("workflow");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
