/*
 * Converts the three environment radio buttons to an int code and back, and resets the choice to
 * the global configuration.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.util.MainContext;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;

/**
 * Controller da seção Ambiente de Emissão.
 * Aqui são escolhidos o ambiente de produção, homologação ou a configuração global.
 */
public class TabEmpresaAmbienteController {

    @FXML
    protected RadioButton rbHomologacao;

    @FXML
    protected RadioButton rbProducao;

    @FXML
    protected RadioButton rbConfiguracaoGlobal;

    /**
     * Codes exchanged with callers: 0 for the global configuration, 1 for production, 2 for
     * homologação.
     */
    private static final int CONFIGURACAO_GLOBAL = 0;
    private static final int PRODUCAO = 1;
    private static final int HOMOLOGACAO = 2;

    public TabEmpresaAmbienteController(MainContext mainContext) {
        //nada a fazer aqui
    }

    @FXML
    public void initialize() {
    }

    public int tipoAmbienteSelecionado() {
        // Homologação is checked first. If no button is selected, the result falls through to the
        // global code 0.
        if (rbHomologacao.isSelected()) {
            return HOMOLOGACAO;
        } else if (rbProducao.isSelected()) {
            return PRODUCAO;
        } else {
            return CONFIGURACAO_GLOBAL;
        }
    }

    public void preencherRadioButtonTipoAmbiente(int tipoAmbiente) {
        // Any code other than 1 or 2, including 0, selects the global configuration.
        switch (tipoAmbiente) {
            case PRODUCAO:
                rbProducao.setSelected(true);
                break;
            case HOMOLOGACAO:
                rbHomologacao.setSelected(true);
                break;
            default:
                rbConfiguracaoGlobal.setSelected(true);
                break;
        }
    }

    public void limparCampos() {
        rbConfiguracaoGlobal.setSelected(true);
    }
}
