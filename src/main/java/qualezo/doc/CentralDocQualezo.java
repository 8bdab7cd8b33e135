package qualezo.doc;

import document.GDocEditor;
import document.centralized.CentralDocServer;
import document.centralized.CentralStyledDocServer;

import qualezo.QualezoInfo;

import javax.swing.text.JTextComponent;

import widget.GTextArea;

/**
 * A Centralized Document Editing Qualezo.  All edits are sent to the
 * server to be processed and distributed to all editors of this document.
 */
public class CentralDocQualezo extends AbstractDocQualezo {

	final static String ID = "CentralDocV1.0";
	final static String DESCRIPTION = "Shared Document that is maintained by a central server that receives and process all edits before distributing to the editors of the document.";

	CentralDocServer docServer = null;
	
	public CentralDocQualezo() {
		// Default: a plain GTextArea with model type 0.
		this(new GTextArea(10, 10), GDocEditor.CENTRALIZED_MODEL);
	}

	public CentralDocQualezo(JTextComponent component, int modelType) {
		super(component, modelType);
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	@Override
	public String getID() {
		return ID;
	}

	/**
	 * A styled or plain server is picked from the component type. The local server is started
	 * before super.start, so it is already running when join connects.
	 */
	@Override
	public void start(QualezoInfo info) throws Exception {
		if (isStyled())
			docServer = new CentralStyledDocServer(
				info.getGroupname(), 
				info.getHost(), 
				info.getPort(),
				info.getGroupname(),
				info.getPassword(), 
				info.getServerPassword());
		else
			docServer = new CentralDocServer(
				info.getGroupname(), 
				info.getHost(), 
				info.getPort(),
				info.getGroupname(),
				info.getPassword(),
				info.getServerPassword());

		docServer.start();
		super.start(info);
	}
	
	@Override
	public void stop() {
		super.stop();
		// Only the qualezo that started the server holds one. Joiners keep a null docServer.
		if (docServer != null) docServer.stop();
	}
}
