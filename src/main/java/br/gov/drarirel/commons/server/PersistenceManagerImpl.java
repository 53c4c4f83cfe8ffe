package br.gov.drarirel.commons.server;

import br.gov.drarirel.commons.dal.dao.Dao;
import br.gov.drarirel.commons.dal.exceptions.DalException;
import br.gov.drarirel.commons.dal.factory.DaoFactory;
import br.gov.drarirel.commons.exceptions.ObjectExistsException;
import br.gov.drarirel.commons.exceptions.ObjectNotFoundException;
import br.gov.drarirel.commons.general.event.EventManager;
import br.gov.drarirel.commons.model.Filter;
import br.gov.drarirel.commons.server.exception.PersistenceManagerException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementa um gerenciador de objetos persistentes, capaz de
 * lançar eventos de criação, atualização e remoção para que as devidas
 * regras de negócio possam ser aplicadas.
 *
 */
@SuppressWarnings("unchecked")
public class PersistenceManagerImpl implements PersistenceManager<Object, Object> {
    
    /**
     * Each element goes through insert(Object) on its own, so each gets its own before, success or
     * error events. The first failure ends the loop: elements already inserted are not undone
     * here, and the remaining ones are never tried.
     */
    public void insert(Collection<? extends Object> elementos) throws PersistenceManagerException {
        for (Iterator iterator = elementos.iterator(); iterator.hasNext();) {
            this.insert(iterator.next());
        }
    }
    
    /**
     * Same per-element behaviour as the collection insert: update events fire for each element,
     * and the first failure stops the loop.
     */
    public void update(Collection<? extends Object> elementos) throws PersistenceManagerException {
        for (Iterator iterator = elementos.iterator(); iterator.hasNext();)
            this.update(iterator.next());
    }
    
    /**
     * Realiza uma seleção usando um filtro.
     * @param filtro
     */
    public Collection<? extends Object> findByFilter(Filter<? extends Object> filtro) throws PersistenceManagerException {
        // The DAO is looked up by the filter's class, not by the class of the objects it selects.
        Dao<Object, Object> dao = getDao(filtro.getClass());
        try {
            return dao.findByFilter(filtro);
        } catch (DalException e) {
            throw new PersistenceManagerException(e, filtro);
        }
    }
    
    private Dao<Object, Object> getDao(Class<?> klass) {
        // Every operation of this class gets its DAO here, so overriding getContextName moves all
        // of them to another factory context.
        return DaoFactory.getInstance(this.getContextName()).getDao(klass);
    }
    
    /**
     * Implementa estratégia para multicontexto
     * @return nome do contexto usado para obter os DAOs
     */
    protected String getContextName() {
        return "default";
    }
    
    /**
     * Realiza uma seleção usando a chave do elemento.
     * @param k
     * @param klass
     */
    
    public Object findByKey(Object k, Class<?> klass) throws PersistenceManagerException, ObjectNotFoundException {
        Dao<Object, Object> dao = getDao(klass);
        try {
            return dao.findByKey(k);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (DalException e) {
            throw new PersistenceManagerException(e);
        }
    }
    
    /**
     * Insere um objeto no sistema, disparando os eventos de antes da
     * inserção, de sucesso ou de erro.
     * Sobrescreva esse método para regras específicas de sua  aplicação.
     * @param element
     */
    public Object insert(Object element) throws PersistenceManagerException {
        Object key = null;
        onBeforeInsert(element);
        Dao<Object, Object> dao = getDao(element.getClass());
        try {
            key = dao.insert(element);
            // The success event is inside the try, so a RuntimeException from a success listener
            // is also reported to onErrorInsert before being rethrown.
            onSuccesfulInsert(element, key);
        } catch (ObjectExistsException e) {
            onErrorInsert(element, e);
            // Message key built from the runtime class, e.g. "erro.pkg.Foo.objetoJaExistente" for
            // a pkg.Foo instance.
            throw new PersistenceManagerException(e, "erro." + element.getClass().getName() + ".objetoJaExistente", element);
        } catch (DalException e) {
            onErrorInsert(element, e);
            throw new PersistenceManagerException(e, element);
        } catch (RuntimeException e) {
            // Only insert reports unchecked exceptions to error listeners; it then rethrows them
            // unchanged.
            onErrorInsert(element, e);
            throw e;
        }
        return key;
    }
    
    /**
     * Atualiza um objeto no sistema, disparando os eventos de antes da
     * atualização, de sucesso ou de erro.
     * Sobrescreva esse método para regras específicas de sua  aplicação.
     * @param element
     */
    public void update(Object element) throws PersistenceManagerException {
        // Here the DAO is looked up before the before-event fires, while insert fires its
        // before-event first.
        Dao<Object, Object> dao = getDao(element.getClass());
        onBeforeUpdate(element);
        // Only ObjectNotFoundException and DalException lead to onErrorUpdate; unchecked
        // exceptions propagate without an error event.
        try {
            dao.update(element);
            onSuccessfulUpdate(element);
        } catch (ObjectNotFoundException e) {
            onErrorUpdate(element, e);
            // The key "erro.<class>.objetoInexistente" is the same one remove uses.
            throw new PersistenceManagerException(e, "erro." + element.getClass().getName() + ".objetoInexistente",
                    element);
        } catch (DalException e) {
            onErrorUpdate(element, e);
            throw new PersistenceManagerException(e, element);
        }
    }
    
    /**
     * Realiza uma operação de remoção. Chama o evento correspondente.
     * Sobrescreva esse método para regras específicas de sua  aplicação.
     * @param element
     */
    public void remove(Object element) throws PersistenceManagerException {
        Dao<Object, Object> dao = getDao(element.getClass());
        // Only ObjectNotFoundException and DalException lead to onErrorRemove; unchecked
        // exceptions propagate without an error event.
        try {
            onBeforeRemove(element);
            dao.removeElement(element);
            onSuccessfulRemove(element);
        } catch (ObjectNotFoundException e) {
            onErrorRemove(element, e);
            throw new PersistenceManagerException(e, "erro." + element.getClass().getName() + ".objetoInexistente",
                    element);
        } catch (DalException e) {
            onErrorRemove(element, e);
            throw new PersistenceManagerException(e, element);
        }
    }
    
    /**
     * Disparado antes de uma operação de inserção.
     * @param persistentObject
     */
    protected void onBeforeInsert(Object persistentObject) {
        // Event name is the prefix plus the runtime class name, e.g. "onBeforeInsert.pkg.Foo". It
        // has to match exactly the name ServerAnnotationHandler registers listeners under.
        EventManager.fireEvent("onBeforeInsert." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado caso tenha ocorrido algum erro ao inserir.
     * @param persistentObject
     */
    protected void onErrorInsert(Object persistentObject, Exception e) {
        // The exception goes in as the second argument, so error listeners get both the object and
        // the cause.
        EventManager.fireEvent("onErrorInsert." + persistentObject.getClass().getName(), new Object[] { persistentObject, e });
    }
    
    /**
     * Disparado após uma operação de inserção bem sucedida.
     * @param persistentObject
     */
    protected void onSuccesfulInsert(Object persistentObject, Object key) {
        // Uses the "onAfterInsert." prefix that @OnAfterInsert listeners are registered under; the
        // generated key is not passed to them.
        EventManager.fireEvent("onAfterInsert." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado antes de uma operação de atualização.
     * @param persistentObject
     */
    protected void onBeforeUpdate(Object persistentObject) {
        EventManager.fireEvent("onBeforeUpdate." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado depois de uma operação de atualização bem sucedida.
     * @param persistentObject
     */
    protected void onSuccessfulUpdate(Object persistentObject) {
        // Fired as "onAfterUpdate.", the name @OnAfterUpdate listeners are registered under.
        EventManager.fireEvent("onAfterUpdate." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado caso tenha ocorrido algum erro ao atualizar.
     * @param persistentObject
     */
    protected void onErrorUpdate(Object persistentObject, Exception e) {
        EventManager.fireEvent("onErrorUpdate." + persistentObject.getClass().getName(), new Object[] { persistentObject, e });
    }
    
    /**
     * Disparado antes de uma operação de remoção.
     * @param persistentObject
     */
    protected void onBeforeRemove(Object persistentObject) {
        EventManager.fireEvent("onBeforeRemove." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado depois de uma operação de remoção bem sucedida.
     * @param persistentObject
     */
    protected void onSuccessfulRemove(Object persistentObject) {
        // Fired as "onAfterRemove.", the name @OnAfterRemove listeners are registered under.
        EventManager.fireEvent("onAfterRemove." + persistentObject.getClass().getName(), new Object[] { persistentObject });
    }
    
    /**
     * Disparado depois de uma operação de remoção mal sucedida
     * @param persistentObject
     */
    protected void onErrorRemove(Object persistentObject, Exception e) {
        EventManager.fireEvent("onErrorRemove." + persistentObject.getClass().getName(), new Object[] { persistentObject, e });
    }
    
    public Collection<? extends Object> findAll(Class<?> klass) throws PersistenceManagerException {
        Dao<Object, Object> dao = getDao(klass);
        
        try {
            return dao.findAll();
        } catch (DalException e) {
            // The class is the error context, since there is no filter or element here.
            throw new PersistenceManagerException(e, klass);
        }
    }
    
    public Object findUniqueByFilter(Filter<? extends Object> filtro) throws PersistenceManagerException {
        try {
            // As in findByFilter, the DAO comes from the filter's class.
            return getDao(filtro.getClass()).findUniqueByFilter( filtro );
        } catch (DalException e) {
            throw new PersistenceManagerException(e, filtro);
        }
    }
    
    public boolean exists(Filter<? extends Object> filtro) throws PersistenceManagerException {
        Dao<Object, Object> dao = getDao(filtro.getClass());
        try {
            return dao.exists(filtro);
        } catch (DalException e) {
            throw new PersistenceManagerException(e, filtro);
        }
    }
    
    public boolean exists(Class<Object> klass, Object key) throws PersistenceManagerException {
        Dao<Object, Object> dao = getDao(klass);
        try {
            return dao.existsKey(key);
        } catch (DalException e) {
            // The key is the error context here.
            throw new PersistenceManagerException(e, key);
        }
    }
    
    public long count(Filter<? extends Object> filtro) throws PersistenceManagerException {
        Dao<Object, Object> dao = getDao(filtro.getClass());
        try {
            return dao.count(filtro);
        } catch (DalException e) {
            throw new PersistenceManagerException(e, filtro);
        }
    }
    
    
}
