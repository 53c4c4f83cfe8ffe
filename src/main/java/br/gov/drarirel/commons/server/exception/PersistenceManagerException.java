package br.gov.drarirel.commons.server.exception;

/**
 * Erro de uma operação do gerenciador de objetos persistentes. Guarda a
 * causa e o objeto envolvido (elemento, filtro, chave ou classe).
 */
public class PersistenceManagerException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    private Object object;
    
    public PersistenceManagerException(Exception e) {
        this(e, null);
    }
    
    public PersistenceManagerException(Exception e, Object object) {
        this(e, e.getMessage(), object);
    }
    
    /**
     * @param e causa
     * @param messageKey chave da mensagem, ex.: "erro.pkg.Foo.objetoJaExistente"
     * @param object objeto envolvido na operação
     */
    public PersistenceManagerException(Exception e, String messageKey, Object object) {
        super(messageKey, e);
        this.object = object;
    }
    
    /**
     * @return objeto envolvido na operação que falhou
     */
    public Object getObject() {
        return object;
    }
}
