// Stand-in for the host platform's RecentlyModifiedTablePanel: the project's resources of a type,
// the most recently modified first; double-clicking one opens it.
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class RecentlyModifiedTablePanel extends JPanel {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final DesignerContext context;
    private final ResourceType type;
    private final DefaultTableModel model = new DefaultTableModel(new Object[]{"Name", "Path", "Modified"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private List<ResourcePath> paths = List.of();

    /**
     * @param nouns what the resources are called, in the plural
     * @param open  opens a resource
     */
    public RecentlyModifiedTablePanel(DesignerContext context, ResourceType type, String nouns, Consumer<ResourcePath> open) {
        this.context = context;
        this.type = type;
        setLayout(new MigLayout("ins 0, wrap 1, fill", "[grow, fill]", "[][grow, fill]"));
        add(new JLabel("Recently Modified " + nouns));
        JTable table = new JTable(model);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    open.accept(paths.get(table.convertRowIndexToModel(row)));
                }
            }
        });
        add(new JScrollPane(table), "height 80:160:null");
        context.getProject().addResourceListener(resource -> SwingUtilities.invokeLater(this::refresh));
        refresh();
    }

    private void refresh() {
        List<Resource> resources = context.getProject().getResources(type).stream()
            .filter(resource -> !resource.isFolder())
            .sorted(Comparator.comparing((Resource resource) -> modified(resource.getResourcePath())).reversed()
                .thenComparing(resource -> resource.getResourcePath().getFolderPath()))
            .toList();
        paths = resources.stream().map(Resource::getResourcePath).toList();
        model.setRowCount(0);
        for (Resource resource : resources) {
            Instant modified = modified(resource.getResourcePath());
            model.addRow(new Object[]{resource.getResourceName(), resource.getResourcePath().getFolderPath(),
                modified.equals(Instant.MIN) ? "" : FORMAT.format(modified)});
        }
    }

    private Instant modified(ResourcePath path) {
        return context.getProject().getLastModified(path).orElse(Instant.MIN);
    }
}
