package br.gov.drarirel.commons.dal.exceptions;

/**
 * Erro lançado por um DAO ao acessar o meio de persistência.
 */
public class DalException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public DalException(String mensagem) {
        super(mensagem);
    }
}
