/*
 * Hosts other qualezos as tabs of one panel: join runs the superclass join and then creates that
 * panel, so every panel-based method needs join to have run first. getPanelInFrame builds its
 * frame once, with the panel's menu bar, and returns the same frame on later calls. Both add
 * methods register the qualezo through the superclass and add a tab only when it is not itself a
 * GroupSite.
 */
package qualezo.groupsite;

import qualezo.AbstractQualezoAccess;
import qualezo.Qualezo;
import qualezo.QualezoInfo;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class GroupSite extends AbstractQualezoAccess {

	static final String ID = "Group Site v1.0";
	GroupSitePanel panel;
	JFrame frame;

	String pluginDir;

	/**
	 * The inherited gc and gs fields are cleared along with this class's own fields; panel stays
	 * null until join.
	 */
	public GroupSite() {
		gc = null;
		gs = null;
		frame = null;
		panel = null;
		pluginDir = null;
	}

	public void setPluginDir(String dir) {
		pluginDir = dir;
	}

	public String getPluginDir() {
		return pluginDir;
	}

	public void join(QualezoInfo info) throws Exception {
		super.join(info);

		this.panel = new GroupSitePanel(this);
	}

	public JPanel getPanel() {
		return panel;
	}

	public String getID() {
		return ID;
	}

	public void warningExit() {
		panel.warningExit();
	}

	public JFrame getPanelInFrame() {
		if (frame == null) {
			super.setQualezoAccess(this);
			frame = super.getPanelInFrame();
			frame.setJMenuBar(panel.getMenuBar());
			frame.pack();
		}
		return frame;
	}

	/**
	 * Unlike the other panel calls here, this one is skipped when join has not yet created the
	 * panel.
	 */
	public void infoUpdated() {
		if (panel != null)
			panel.tableModel.fireTableDataChanged();
	}

	public void closeQualezo(QualezoInfo info) {
		panel.close(info);
	}

	public void addQualezo(Qualezo g) {
		super.addQualezo(g);
		if (!(g instanceof GroupSite))
			panel.addQualezoTab(g);
	}

	public Qualezo addQualezoOfType(Qualezo g, String qualezoType,
			String username) throws Exception {
		Qualezo addedQualezo = super.addQualezoOfType(g, qualezoType,
				username);
		// Both a null result from the superclass and an added GroupSite return null. A GroupSite
		// added by the superclass gets no tab, and the caller still sees null.
		if (addedQualezo != null && !(addedQualezo instanceof GroupSite)) {
			panel.addQualezoTab(addedQualezo);
			return addedQualezo;
		}
		return null;
	}
}
