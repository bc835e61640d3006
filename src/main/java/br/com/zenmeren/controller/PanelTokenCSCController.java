/*
 * Keeps an editable table of CSC tokens, each with UF, sequence, token text, environment and
 * registration date. A form below the table edits them. tokenSelecionado is bound to the table
 * selection, so saving adds a new token when no row is selected and replaces the selected row's
 * model otherwise. A selection listener fills the form, and clearing the selection empties it. The
 * owner loads and reads the list as plain TokenModel objects through setTokens and getTokens.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.enums.RESPOSTA;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.ui.ButtonCell;

import java.text.DateFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.math.NumberUtils;

public class PanelTokenCSCController {

    /**
     * Maximum number of characters accepted in the CSC token field.
     */
    private static final int MAX_LENGTH_CSC = 40;
    /**
     * Maximum number of digits in the sequence field, which keeps Integer.parseInt within range.
     */
    private static final int MAX_SIZE_SEQ = 6;
    private static final String STYLE_BUTTON_INVISIBLE = "button-invisible";

    @FXML
    private TableView<TokenModelWrapper> tableTokens;
    @FXML
    private TableColumn<TokenModelWrapper, Void> colRemover;
    @FXML
    private TableColumn<TokenModelWrapper, Void> colEditar;
    @FXML
    private ChoiceBox<String> cbUF;
    @FXML
    private TextField txtSeq;
    @FXML
    private TextField txtToken;
    @FXML
    private ChoiceBox<String> cbAmbiente;
    @FXML
    private DatePicker dtCadastro;

    /**
     * Read-only mirror of the table selection; being bound, it must not be set directly.
     */
    private SimpleObjectProperty<TokenModelWrapper> tokenSelecionado = new SimpleObjectProperty<>();
    /**
     * Backing list shown by the table; adding to or removing from it updates the rows.
     */
    private ObservableList<TokenModelWrapper> tokens = FXCollections.observableArrayList();
    private Stage stage;

    public PanelTokenCSCController(MainContext mainContext) {
        // nothing to do here
    }

    @FXML
    public void initialize() {
        tableTokens.setPlaceholder(new Label("Não há Token configurado para essa Empresa. Preencha os campos abaixo e clique no botão Salvar"));
        tableTokens.setItems(tokens);
        tokenSelecionado.bind(tableTokens.getSelectionModel().selectedItemProperty());

        // The edit and trash cells call back with the row index of the clicked button.
        colEditar.setCellFactory(ButtonCell.buildEdit(STYLE_BUTTON_INVISIBLE, this::editarItem));
        colRemover.setCellFactory(ButtonCell.buildTrash(STYLE_BUTTON_INVISIBLE, this::removerItem));

        cbUF.setItems(FXCollections.observableArrayList(arraySiglasUF()));
        cbAmbiente.setItems(FXCollections.observableArrayList(arrayTiposAmbientes()));

        MaskFieldUtil.numericField(txtSeq);
        MaskFieldUtil.maxField(txtSeq, MAX_SIZE_SEQ);
        MaskFieldUtil.maxField(txtToken, MAX_LENGTH_CSC);

        // Fires on every selection change, including clearSelection, which passes null and blanks
        // the form.
        tableTokens.getSelectionModel().selectedItemProperty().addListener(e -> {
            preencherForm(tokenSelecionado.get());
        });
    }

    @FXML
    public void btnNovoCSCActionPerformed(ActionEvent e) {
        if (formValido()) {
            TokenModelWrapper wrapper = tokenSelecionado.get();
            // The picked day is stored as midnight in the system time zone; preencherForm applies
            // the reverse conversion.
            Date date = Date.from(dtCadastro.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant());
            TokenModel model = new TokenModel(
                    UF.fromSigla(cbUF.getValue()),
                    Integer.parseInt(txtSeq.getText()),
                    txtToken.getText(),
                    date,
                    TIPO_AMBIENTE.fromText(cbAmbiente.getValue())
            );
            if (wrapper == null) {
                wrapper = new TokenModelWrapper(model);
                // contains relies on the wrapper's reflection-based equals, which compares the
                // wrapped models, so an equal model already in the list is refused.
                if (tokens.contains(wrapper)) {
                    Mensagem.validacao("Já existe um token equivalente adicionado", "Token já existe!");
                } else {
                    tokens.add(wrapper);
                    limparForm();
                }
            } else {
                wrapper.value = model;
                // Writing the same wrapper back into its index makes the list signal a change so
                // the row is redrawn.
                tableTokens.getItems().set(tableTokens.getSelectionModel().getSelectedIndex(), wrapper);
                limparForm();
            }
        }
    }

    /**
     * Checks the fields in form order and shows a message only for the first failure. Returns true
     * only when every check passes. isDigits rejects an empty string, so a blank sequence fails.
     */
    private boolean formValido() {
        if (cbUF.getSelectionModel().isEmpty()) {
            Mensagem.validacao("Selecione a UF", "Ops! Campo obrigatório não preenchido!");
        } else if (!NumberUtils.isDigits(txtSeq.getText())) {
            Mensagem.validacao("Informe o sequencial.", "Ops! Campo obrigatório não preenchido!");
        } else if (StringUtils.isBlank(txtToken.getText())) {
            Mensagem.validacao("Informe o CSC.", "Ops! Campo obrigatório não preenchido!");
        } else if (cbAmbiente.getSelectionModel().isEmpty()) {
            Mensagem.validacao("Informe o tipo do ambiente.", "Ops! Campo obrigatório não preenchido!");
        } else if (dtCadastro.getValue() == null) {
            Mensagem.validacao("Informe a data de cadastro.", "Ops! Campo obrigatório não preenchido!");
        } else {
            return true;
        }
        return false;
    }

    @FXML
    public void btnLimparActionPerformed(ActionEvent e) {
        limparForm();
    }

    private void preencherForm(TokenModelWrapper tokenModelWrapper) {
        if (tokenModelWrapper == null) {
            cbUF.setValue(null);
            txtSeq.setText("");
            txtToken.setText("");
            cbAmbiente.setValue(null);
            dtCadastro.setValue(null);
        } else {
            cbUF.setValue(tokenModelWrapper.value.getUf().getSigla());
            // The sequence is read back as text, since setText takes a String.
            txtSeq.setText(tokenModelWrapper.value.getCIdToken());
            txtToken.setText(tokenModelWrapper.value.getToken());
            cbAmbiente.setValue(tokenModelWrapper.value.getAmbiente().getTexto());
            dtCadastro.setValue(tokenModelWrapper.value.getDataCadastro().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        }
    }

    /**
     * Clearing the selection triggers the listener with null once more, which makes the next save
     * add instead of edit.
     */
    private void limparForm() {
        preencherForm(null);
        tableTokens.getSelectionModel().clearSelection();
    }

    private List<String> arraySiglasUF() {
        return Arrays.asList(UF.values()).stream().map(uf -> uf.getSigla()).collect(Collectors.toList());
    }

    private List<String> arrayTiposAmbientes() {
        return Arrays.asList(TIPO_AMBIENTE.values()).stream().map(ambiente -> ambiente.getTexto()).collect(Collectors.toList());
    }

    private Void editarItem(Integer index) {
        // Selecting the row is all editing needs: the listener fills the form, and the next save
        // replaces this row.
        tableTokens.getSelectionModel().select(index.intValue());
        return null;
    }

    private Void removerItem(Integer index) {
        RESPOSTA response = Mensagem.confirmar("Deseja remover esse CSC?");
        if (response == RESPOSTA.YES) {
            // The selection is cleared before removal so the form empties and the removed row
            // cannot stay as the edit target.
            tableTokens.getSelectionModel().clearSelection();
            // intValue forces List.remove(int), removing by position rather than by object
            // equality.
            tokens.remove(index.intValue());
            tableTokens.refresh();
        }
        return null;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Returns a new list of the wrapped models in table order.
     */
    public List<TokenModel> getTokens() {
        return tokens.stream().map(t -> t.value).collect(Collectors.toList());
    }

    /**
     * A non-null list is appended to the current rows without clearing them first, while null
     * empties the table.
     */
    public void setTokens(List<TokenModel> tokens) {
        if (tokens != null) {
            for (TokenModel token : tokens) {
                this.tokens.add(new TokenModelWrapper(token));
            }
        } else {
            tableTokens.getItems().clear();
        }
    }

    /**
     * Wraps a TokenModel and exposes its fields as display strings. Equality and hash are computed
     * by reflection over the wrapped model.
     */
    public static class TokenModelWrapper {
        private TokenModel value;

        protected TokenModelWrapper(TokenModel value) {
            this.value = value;
        }

        public String getUf() {
            return value.getUf().getSigla();
        }

        public String getSeq() {
            return value.getCIdToken();
        }

        public String getToken() {
            return value.getToken();
        }

        public String getAmbiente() {
            return value.getAmbiente().getTexto();
        }

        public String getCadastro() {
            // Formatted with the default locale's date style.
            return DateFormat.getDateInstance().format(value.getDataCadastro());
        }

        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }
}
