/*
 * Holds the four names of a foreign key and renders them as an ADD CONSTRAINT clause.
 */
package com.syratec.ls_billing.db;

public class ForeignKeyConstraint {
    private final String name;

    private final String keyName;

    private final String referencedTableName;

    private final String referencedTableColumnName;

    public ForeignKeyConstraint(String name, String keyName, String referencedTableName, String referencedTableColumnName) {
        this.name = name;
        this.keyName = keyName;
        this.referencedTableName = referencedTableName;
        this.referencedTableColumnName = referencedTableColumnName;
    }

    @Override
    public String toString()
    {
        // For example fk1, user_id, users and id give ADD CONSTRAINT `fk1` FOREIGN KEY (`user_id`)
        // REFERENCES `users` (`id`).
        return "ADD CONSTRAINT `" + name + "` FOREIGN KEY (`" + keyName + "`) REFERENCES `" + referencedTableName + "` (`" + referencedTableColumnName + "`)";
    }
}
