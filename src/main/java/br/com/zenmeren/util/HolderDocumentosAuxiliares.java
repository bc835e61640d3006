/*
 * Carries the JavaFX controls for one auxiliary document (two layout boxes, a check box and two
 * path text fields), together with the DocumentoAuxiliar they belong to and two File values. It
 * holds state only: nothing here reads the text fields or ties their text to the File fields, so
 * whoever fills dame and subdame must keep them in step with the paths shown.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.me.impressao.DocumentoAuxiliar;

import java.io.File;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class HolderDocumentosAuxiliares {

    /**
     * Both files start null because the constructor does not take them; they change only through
     * setDame and setSubdame.
     */
    private File dame;
    private File subdame;
    
    private VBox vBoxDocumento;
    private VBox vBoxConfiguracao;
    
    private CheckBox checkBox;
    private TextField pathDame;
    private TextField pathSubdame;
    
    private DocumentoAuxiliar documentoAuxiliar;

    /**
     * Every control and the document are fixed here, though each can still be replaced later
     * through its setter.
     */
    public HolderDocumentosAuxiliares(VBox vBoxDocumento, VBox vBoxConfiguracao, CheckBox checkBox, TextField pathDame, TextField pathSubdame, DocumentoAuxiliar documentoAuxiliar) {
        this.vBoxDocumento = vBoxDocumento;
        this.vBoxConfiguracao = vBoxConfiguracao;
        this.checkBox = checkBox;
        this.pathDame = pathDame;
        this.pathSubdame = pathSubdame;
        this.documentoAuxiliar = documentoAuxiliar;
    }

    public File getDame() {
        return dame;
    }

    public void setDame(File dame) {
        this.dame = dame;
    }

    public File getSubdame() {
        return subdame;
    }

    public void setSubdame(File subdame) {
        this.subdame = subdame;
    }

    public VBox getvBoxDocumento() {
        return vBoxDocumento;
    }

    public void setvBoxDocumento(VBox vBoxDocumento) {
        this.vBoxDocumento = vBoxDocumento;
    }

    public VBox getvBoxConfiguracao() {
        return vBoxConfiguracao;
    }

    public void setvBoxConfiguracao(VBox vBoxConfiguracao) {
        this.vBoxConfiguracao = vBoxConfiguracao;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public TextField getPathDame() {
        return pathDame;
    }

    public void setPathDame(TextField pathDame) {
        this.pathDame = pathDame;
    }

    public TextField getPathSubdame() {
        return pathSubdame;
    }

    public void setPathSubdame(TextField pathSubdame) {
        this.pathSubdame = pathSubdame;
    }

    public DocumentoAuxiliar getDocumentoAuxiliar() {
        return documentoAuxiliar;
    }

    public void setDocumentoAuxiliar(DocumentoAuxiliar documentoAuxiliar) {
        this.documentoAuxiliar = documentoAuxiliar;
    }
    
}
