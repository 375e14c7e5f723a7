// Stand-in for the forum model's migration status, which no registry serves: the data buffer only
// answers IDLE.
package forum.model.historization;

public class MigrationStatus {

    public enum Value {
        IDLE
    }
}
