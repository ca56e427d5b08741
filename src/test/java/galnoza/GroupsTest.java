/*
 * Tests the entities-group screens against each Db value. Each test loads two entities through
 * EtlRun, opens the window through the file chooser, and points the window's control at that same
 * database. It then clicks through the screens on the event thread. The checks cover the length
 * and duplicate errors, the listing of groups by initial range, and adding and removing
 * memberships, which are read back with SQL.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entities groups and the entities in them, after a load has put entities in.
 */
class GroupsTest {

    /**
     * JUnit gives each test a fresh folder, which holds data.csv and the control file.
     */
    @TempDir
    File folder;

    /**
     * Set by openAfterALoad, which each test calls first.
     */
    private MainWindow window;

    @AfterEach
    void close() throws Exception {
        // Every window is disposed after each test, so a later test's lookup of a dialog by its
        // title cannot find one left showing.
        Gui.closeAll();
    }

    /** Loads two entities, then opens the window on the same database. */
    private void openAfterALoad(final Db db) throws Exception {
        // Memberships are cleared first, then the groups, so names such as "Alpha" do not meet the
        // already-exists error from an earlier run.
        db.execute("DELETE FROM entities_to_groups", "DELETE FROM entities_groups");
        // The two data lines give the entities ACME and BETA, loaded into a table named "grp".
        db.load(folder, "grp", List.of("entity;date", "ACME;01/02/2020 10:00:00", "BETA;02/02/2020 11:00:00"), "",
                Db.field("entity", "entity", "none", "none", "text") + Db.field("date", "date", "none", "none", "date"));
        // The assignments that follow set the control the window uses to the database and user the
        // load just wrote to.
        window = Gui.open(new File(folder, "data.csv"));
        MainWindow.etlControl.databaseUrl = db.url;
        MainWindow.etlControl.databaseUser = "etltool";
        MainWindow.etlControl.databasePassword = "etltool";
    }

    /** Types a group name and clicks Create. */
    private void create(final String name) throws Exception {
        Gui.edt(() -> {
            // Setting the text and clicking happen in one event-thread task, so the click sees the
            // new name.
            window.entitiesGroupField.setText(name);
            Gui.button(window.buttonPanel, "Create").doClick();
        });
    }

    /** @return the groups listed for an initial range on the group screen */
    private List<String> listed(final int range) throws Exception {
        return Gui.read(() -> {
            // The selector for range r is taken at index 3 + 2r of the content panel, so range 0
            // is at 3 and range 3 is at 9.
            final JComboBox<?> selector = (JComboBox<?>) window.contentPanel.getComponent(3 + 2 * range);
            return java.util.stream.IntStream.range(0, selector.getItemCount())
                    .mapToObj(i -> selector.getItemAt(i).toString()).toList();
        });
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void groupIsCreatedAndListedByItsInitial(final Db db) throws Exception {
        openAfterALoad(db);
        Gui.edt(() -> Gui.button(window.buttonPanel, "Create an entities group").doClick());
        assertEquals("Create an entities group", Gui.read(() -> window.frame.getTitle()));
        create("ab");
        // "ab" has two characters, which is below the minimum the message states.
        assertEquals("Entity group name must have more than 2 characters", Gui.read(() -> window.errorLabel.getText()));
        create("Alpha");
        create("9lives");
        // "Alpha" is listed under range 0 and "9lives" under range 3, so names starting with a
        // letter and names starting with a digit fall in different ranges.
        assertEquals(List.of("Alpha"), listed(0));
        assertEquals(List.of("9lives"), listed(3));
        create("Alpha");
        // A second "Alpha" gives the duplicate error instead of a second entry.
        assertEquals("entity group Alpha already exists", Gui.read(() -> window.errorLabel.getText()));
        Gui.edt(() -> Gui.button(window.buttonPanel, "Back").doClick());
        // Back returns to the main screen, whose title begins with the datasource name.
        assertTrue(Gui.read(() -> window.frame.getTitle()).startsWith("EtlTool: data.csv"));
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void entityIsAddedToTickedGroupsAndRemovedFromTheOthers(final Db db) throws Exception {
        openAfterALoad(db);
        Gui.edt(() -> Gui.button(window.buttonPanel, "Create an entities group").doClick());
        create("Alpha");
        create("Zeta");
        Gui.edt(() -> Gui.button(window.buttonPanel, "Back").doClick());
        Gui.edt(() -> Gui.button(window.buttonPanel, "Add/Remove entity to/from entities group").doClick());
        // The content panel holds the entities table in a scroll pane at index 0 and the groups
        // table in one at index 1.
        final JTable entities = ((JTable) ((JScrollPane) window.contentPanel.getComponent(0)).getViewport().getView());
        final JTable groups = ((JTable) ((JScrollPane) window.contentPanel.getComponent(1)).getViewport().getView());
        // Lists the names of the groups that ACME belongs to, sorted.
        final String members = "SELECT eg.entities_group_name FROM entities_to_groups etg, entities_groups eg,"
                + " entities e WHERE etg.entities_group_id=eg.entities_group_id AND etg.entity_id=e.entity_id"
                + " AND e.entity_name='ACME' ORDER BY 1";
        Gui.edt(() -> {
            entities.setRowSelectionInterval(0, 0);
            // The two group rows are selected one after the other, as two separate selections,
            // before the click; the query afterwards expects both Alpha and Zeta.
            groups.setRowSelectionInterval(0, 0);
            groups.setRowSelectionInterval(1, 1);
            Gui.button(window.buttonPanel, "Add/Remove").doClick();
        });
        assertEquals(List.of("Alpha", "Zeta"), db.rows(members));
        Gui.edt(() -> {
            entities.setRowSelectionInterval(0, 0);
            // Zeta's row now shows ticked for ACME, and selecting it again before clicking removes
            // only Zeta.
            assertEquals(Boolean.TRUE, groups.getValueAt(1, 1));
            groups.setRowSelectionInterval(1, 1);
            Gui.button(window.buttonPanel, "Add/Remove").doClick();
        });
        assertEquals(List.of("Alpha"), db.rows(members));
    }
}
