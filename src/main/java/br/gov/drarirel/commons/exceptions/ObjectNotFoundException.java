package br.gov.drarirel.commons.exceptions;

import br.gov.drarirel.commons.dal.exceptions.DalException;

/**
 * Lançada por um DAO quando o objeto procurado não existe.
 */
public class ObjectNotFoundException extends DalException {
    
    private static final long serialVersionUID = 1L;
    
    public ObjectNotFoundException(String mensagem) {
        super(mensagem);
    }
}
