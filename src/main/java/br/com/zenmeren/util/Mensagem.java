/*
 * Holds user-facing message texts and thin wrappers over Dialogo. Each sucesso, info, erro and
 * validacao overload passes a dialog kind ("SUCESSO", "INFO", "ERRO", "VALIDACAO") and either a
 * fixed default title or the caller's title to Dialogo.mensagens. confirmar returns the RESPOSTA
 * given by Dialogo.mensagemConfirmar. The two-argument display methods take (mensagem, titulo),
 * while confirmar takes (titulo, mensagem).
 */
package br.com.zenmeren.util;

import br.com.zenmeren.enums.RESPOSTA;

public final class Mensagem {

    /* VALIDAÇÕES */
    public static final String TITULO_VALIDACAO_DIRETORIO = "Ops! Você não escolheu o diretório!";
    public static final String TITULO_VALIDACAO_CAMPO_OBRIGATORIO = "Ops! Campo obrigatório não preenchido!";
    public static final String TITULO_VALIDACAO_CAMPO_INVALIDO = "Ops! Campo inválido!";
    public static final String TITULO_VALIDACAO_JUSTIFICATIVA = "Justificativa Inválida";
    public static final String TITULO_VALIDACAO_CNPJ_SOFTWARE_HOUSE = "Ops! Cnpj da Software House já preenchido!";
    public static final String TITULO_VALIDACAO_CNPJ_SOFTWARE_HOUSE_INVALIDO = "Ops! CNPJ inválido!";

    /* VALIDAÇÕES MENSAGENS */
    public static final String MENSAGEM_VALIDACAO_JUSTIFICATIVA = "A Justificativa deve conter pelo menos 15 caracteres.";
    /**
     * Meant for String.format: its single %s receives the time the user entered.
     */
    public static final String MENSAGEM_TEMPO_MINIMO = "Informe um tempo mínimo de acionamento automático de contingência maior do que 3 (três) segundos." + " Tempo informado: %s segundos";
    /**
     * Two %s placeholders, filled in order with the minimum character count and then the model.
     */
    public static final String MENSAGEM_JUSTIFICATIVA = "Informe uma justificativa com pelo menos %s caracteres para a contingência selecionada para o modelo %s";


    /**
     * Constants and static methods only, so instances are blocked.
     */
    private Mensagem() {
    }

    public static void sucesso(String mensagem) {
        Dialogo.mensagens("SUCESSO", "Tudo certo!", mensagem);
    }

    public static void sucesso(String mensagem, String titulo) {
        Dialogo.mensagens("SUCESSO", titulo, mensagem);
    }

    public static void info(String mensagem) {
        Dialogo.mensagens("INFO", "Mensagem Importante!", mensagem);
    }

    public static void info(String mensagem, String titulo) {
        Dialogo.mensagens("INFO", titulo, mensagem);
    }

    public static void erro(String mensagem) {
        Dialogo.mensagens("ERRO", "Ops, algo deu errado", mensagem);
    }

    public static void erro(String mensagem, String titulo) {
        Dialogo.mensagens("ERRO", titulo, mensagem);
    }

    public static void validacao(String mensagem) {
        Dialogo.mensagens("VALIDACAO", "Validação", mensagem);
    }

    public static void validacao(String mensagem, String titulo) {
        Dialogo.mensagens("VALIDACAO", titulo, mensagem);
    }

    public static RESPOSTA confirmar(String mensagem) {
        return Dialogo.mensagemConfirmar("Você tem certeza?", mensagem);
    }

    /**
     * Argument order is the reverse of the other two-argument overloads here: title first, then
     * message.
     */
    public static RESPOSTA confirmar(String titulo, String mensagem) {
        return Dialogo.mensagemConfirmar(titulo, mensagem);
    }

}
