/*
 * Lets text components expose their GTextEditor and its GDocEditor.
 */
package widget;

import document.GDocEditor;

public interface GTextComponent {
    public GTextEditor getGTextEditor();
    public GDocEditor getGDocEditor();
}
