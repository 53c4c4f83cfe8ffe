package br.gov.drarirel.commons.dal.dao;

import br.gov.drarirel.commons.dal.exceptions.DalException;
import br.gov.drarirel.commons.model.Filter;

import java.util.Collection;

/**
 * Objeto de acesso a dados de uma classe persistida. Implementado por
 * quem conhece o meio de persistência e entregue ao DaoFactory.
 * @param <X> tipo dos objetos persistidos
 * @param <K> tipo da chave dos objetos persistidos
 */
public interface Dao<X, K> {
    
    /**
     * @return chave do elemento inserido
     * @throws br.gov.drarirel.commons.exceptions.ObjectExistsException se o elemento já existe
     */
    public K insert(X element) throws DalException;
    
    /**
     * @throws br.gov.drarirel.commons.exceptions.ObjectNotFoundException se o elemento não existe
     */
    public void update(X element) throws DalException;
    
    /**
     * @throws br.gov.drarirel.commons.exceptions.ObjectNotFoundException se o elemento não existe
     */
    public void removeElement(X element) throws DalException;
    
    /**
     * @throws br.gov.drarirel.commons.exceptions.ObjectNotFoundException se não há elemento com a chave
     */
    public X findByKey(K key) throws DalException;
    
    public boolean existsKey(K key) throws DalException;
    
    public Collection<? extends X> findAll() throws DalException;
    
    public Collection<? extends X> findByFilter(Filter<? extends X> filter) throws DalException;
    
    public X findUniqueByFilter(Filter<? extends X> filter) throws DalException;
    
    public boolean exists(Filter<? extends X> filter) throws DalException;
    
    public long count(Filter<? extends X> filter) throws DalException;
}
