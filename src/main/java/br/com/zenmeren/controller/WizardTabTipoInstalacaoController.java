/*
 * Runs the wizard step that chooses a new install, an import of a stored configuration, or a
 * reinstall. Choosing a radio button shows the table and loads the server's configurations on a
 * background Task started through a Service, and the results are shown as TableDataItem rows.
 * avancar records the install type on ModalWizardController and picks the PerifericoDTO: built
 * locally for a new install, taken from the selected row otherwise. salvar reads that DTO, so
 * avancar must run first.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.exceptions.WizardException;
import br.com.zenmeren.exceptions.WizardMsgException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.Mensagem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.log4j.Logger;

public class WizardTabTipoInstalacaoController implements WizardTabController {

   private static final Logger LOG = Logger.getLogger(WizardTabTipoInstalacaoController.class);

   @FXML
   private RadioButton rdbInstall;

   @FXML
   private RadioButton rdbImportConfig;

   @FXML
   private RadioButton rdbReinstall;

   @FXML
   private TableView<TableDataItem> tblConfigs;

   @FXML
   private TableColumn<TableDataItem, String> tblColumnNome;

   @FXML
   private TableColumn<TableDataItem, String> tblColumnStatus;

   @FXML
   private TableColumn<TableDataItem, String> tblColumnUltimoAcesso;

   private MainContext mainContext;

   /**
    * Null until avancar runs; written by avancar and read by salvar.
    */
   private PerifericoDTO perifericoDTO;
   // The latest load; an older one that ends after it leaves the table alone.
   private Task<PerifericoDTO[]> tarefaCarregamento;

   public WizardTabTipoInstalacaoController(MainContext mainContext) {
      this.mainContext = mainContext;
   }

   @FXML
   public void initialize() {
      // PropertyValueFactory finds getNome, getStatus and getUltimoAcesso on TableDataItem by
      // reflection, so those public getters must keep these names.
      tblColumnNome.setCellValueFactory(new PropertyValueFactory<TableDataItem, String>("nome"));
      tblColumnStatus.setCellValueFactory(new PropertyValueFactory<TableDataItem, String>("status"));
      tblColumnUltimoAcesso.setCellValueFactory(new PropertyValueFactory<TableDataItem, String>("ultimoAcesso"));
   }

   @FXML
   public void tipoInscalacaoActionPerformed(ActionEvent e) {
      // The table is shown for import and reinstall, and reinstall asks only for inactive
      // configurations.
      final boolean showTable = !rdbInstall.isSelected();
      final boolean somenteInativos = rdbReinstall.isSelected();
      tblConfigs.setPlaceholder(new Label("Não há configurações pré-definidas para esse usuário."));
      tblConfigs.setVisible(showTable);
      if (showTable) {
         // Each choice starts a new load. Earlier loads keep running, and their results are
         // dropped by the tarefaCarregamento check.
         carregarConfiguracoes(somenteInativos);
      }
      e.consume();
   }

   private void carregarConfiguracoes(boolean somenteInativos) {

      Task<PerifericoDTO[]> task = new Task<PerifericoDTO[]>() {
         @Override
         protected PerifericoDTO[] call() throws Exception {
            // Runs on a background thread. The connection info from the Verificador is copied to
            // the sincronizador before listing.
            mainContext.getSincronizador().setInfo(mainContext.getVerificadorConexao().getInfo());
            return mainContext.getSincronizador().listarConfiguracoes(somenteInativos);
         }

         @Override
         protected void succeeded() {
            // Task runs succeeded and failed on the JavaFX application thread, so they can change
            // the table. Example: choosing reinstall, then import; if the reinstall load ends
            // last, its list is ignored.
            if (this == tarefaCarregamento) {
               tblConfigs.setItems(getTableData(getValue()));
            }
         }

         @Override
         protected void failed() {
            if (this != tarefaCarregamento) {
               return;
            }
            // The rows of the other list must not stay selectable.
            tblConfigs.getItems().clear();
            String erroMessage = "Não foi possível obter a lista de configurações do servidor.";
            Mensagem.erro(erroMessage);
            LOG.error(erroMessage);
         }
      };

      // The Service only launches the task that was already built, since createTask hands back
      // that same object.
      Service<PerifericoDTO[]> service = new Service<PerifericoDTO[]>() {
         @Override
         protected Task<PerifericoDTO[]> createTask() {
            return task;
         }

         @Override
         protected void running() {
         }
      };
      // Set before start, so when the task completes it finds itself as the latest load.
      tarefaCarregamento = task;
      service.start();
   }

   @Override
   public STEP avancar(ModalWizardController modalController) throws WizardException {
      try {
         if (rdbInstall.isSelected()) {
            modalController.setTipoInstalacao(ModalWizardController.TIPO_INSTALACAO.NOVA);
            // New install: the DTO is built from local preferences and gets a fresh id.
            perifericoDTO = mainContext.getSincronizador().montarDTO(mainContext.getPrefUtil());
            perifericoDTO.setIdUnico(MTPConfig.criarIdentificacaoUnica());
         }
         else if (rdbImportConfig.isSelected()) {
            // Throws WizardMsgException when no row is selected, before the install type is
            // changed.
            temConfiguracaoSelecionada();
            modalController.setTipoInstalacao(ModalWizardController.TIPO_INSTALACAO.IMPORTACAO);
            perifericoDTO = tblConfigs.getSelectionModel().getSelectedItem().getDto();
            // Import gives the server's DTO a new id, while reinstall keeps the id the DTO already
            // has.
            perifericoDTO.setIdUnico(MTPConfig.criarIdentificacaoUnica());
         }
         else if (rdbReinstall.isSelected()) {
            temConfiguracaoSelecionada();
            modalController.setTipoInstalacao(ModalWizardController.TIPO_INSTALACAO.REINSTALACAO);
            perifericoDTO = tblConfigs.getSelectionModel().getSelectedItem().getDto();
         }
         return STEP.NEXT;
      } catch (IOException ex) {
         LOG.error("Falha na selecao do tipo de instalacao.", ex);
         throw new WizardException("Não foi possível acessar os arquivos de configuração. Verifique sua instalação.", ex);
      }
   }

   private void temConfiguracaoSelecionada() throws WizardException {
      if (tblConfigs.getSelectionModel().getSelectedItem() == null) {
         throw new WizardMsgException("Selecione uma configuração da tabela.");
      }
   }

   @Override
   public STEP voltar(ModalWizardController modalController) {
      // With a proxy in use, go back one step to the proxy page; otherwise move two steps and pass
      // it.
      if (modalController.isUsarProxy()) {
         return STEP.NEXT;
      }
      return STEP.SKIP_NEXT;
   }

   @Override
   public void exibir(ModalWizardController modalController) {
   }

   @Override
   public STEP onFailed() {
      return STEP.ACTUAL;
   }

   @Override
   public void salvar(MTPConfig config) throws WizardException {
      final File dataDir = mainContext.getPrefUtil().getDataDir();
      try {
         // New install: no local save, id stored. Import: local save and id stored. Reinstall:
         // local save, and the id is left as it was.
         if (!rdbInstall.isSelected()) {
            mainContext.getSincronizador().salvarConfiguracaoLocal(dataDir, perifericoDTO);
         }
         if (!rdbReinstall.isSelected()) {
            config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA, perifericoDTO.getIdUnico());
         }
      } catch (IOException e) {
         throw new WizardException("Não foi possível salvar as configuracoes. Verifique sua instalação", e);
      }
   }

   private ObservableList<TableDataItem> getTableData(PerifericoDTO[] dtos) {
      // Sized to the array up front; each DTO becomes one row, in server order.
      final List<TableDataItem> list = new ArrayList<TableDataItem>(dtos.length);
      for (PerifericoDTO dto : dtos) {
         list.add(new TableDataItem(dto));
      }
      return FXCollections.observableArrayList(list);
   }

   /**
    * Public and static with public getters so the table's PropertyValueFactory can read it. Every
    * value is fixed when the row is built.
    */
   public static class TableDataItem {

      private final String nome;
      private final String status;
      private final String ultimoAcesso;

      private final PerifericoDTO dto;

      TableDataItem(PerifericoDTO dto) {
         this.dto = dto;
         this.nome = dto.getNome();
         this.status = dto.isAtivo() ? "Ativo" : "Inativo";
         // Formatted once with a MEDIUM date and SHORT time in the default locale, so the column
         // holds ready-made text.
         this.ultimoAcesso = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(dto.getDataConfig());
      }

      public String getNome() {
         return nome;
      }

      public String getStatus() {
         return status;
      }

      public String getUltimoAcesso() {
         return ultimoAcesso;
      }

      public PerifericoDTO getDto() {
         return dto;
      }
   }
}
