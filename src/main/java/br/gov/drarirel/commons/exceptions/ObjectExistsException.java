package br.gov.drarirel.commons.exceptions;

import br.gov.drarirel.commons.dal.exceptions.DalException;

/**
 * Lançada por um DAO quando o objeto a inserir já existe.
 */
public class ObjectExistsException extends DalException {
    
    private static final long serialVersionUID = 1L;
    
    public ObjectExistsException(String mensagem) {
        super(mensagem);
    }
}
