/*
 * Runs a small end-to-end demonstration of the persistence library. An in-memory DAO keyed by cpf
 * is registered in the "default" DAO context for both the persisted class and its filter class.
 * The business-rule class is then handed to the annotation processor, and a PersistenceManagerImpl
 * inserts, updates, queries and removes people. Each step prints its outcome, including a
 * duplicate key refused by the DAO and an empty name refused by a rule.
 */
import br.gov.drarirel.commons.annotation.AnnotationProcessor;
import br.gov.drarirel.commons.dal.dao.Dao;
import br.gov.drarirel.commons.dal.exceptions.DalException;
import br.gov.drarirel.commons.dal.factory.DaoFactory;
import br.gov.drarirel.commons.exceptions.ObjectExistsException;
import br.gov.drarirel.commons.exceptions.ObjectNotFoundException;
import br.gov.drarirel.commons.model.Filter;
import br.gov.drarirel.commons.server.PersistenceManagerImpl;
import br.gov.drarirel.commons.server.annotation.*;
import br.gov.drarirel.commons.server.exception.PersistenceManagerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Exemplo de quem usa a biblioteca: uma classe persistida, seu filtro, um DAO em memória
 * e regras de negócio declaradas por anotação.
 */
public class Exemplo {
    
    public static void main(String[] args) throws Exception {
        PessoaDao dao = new PessoaDao();
        // These registrations must happen before the manager is used. The same DAO instance is
        // registered for the filter class too, because filter queries are served by the DAO
        // registered for the filter's own class.
        DaoFactory.getInstance("default").addDao(Pessoa.class, dao);
        DaoFactory.getInstance("default").addDao(PessoaFilter.class, dao);
        // The processor calls the handler once for each annotation listed on the handler's class
        // that some public method of RegrasPessoa carries.
        AnnotationProcessor.process(new ServerAnnotationHandler(), RegrasPessoa.class);
        
        PersistenceManagerImpl pm = new PersistenceManagerImpl();
        System.out.println("inserida chave " + pm.insert(new Pessoa("111", "Ana")));
        System.out.println("inserida chave " + pm.insert(new Pessoa("222", "Bruno")));
        try {
            // Same cpf "111" again: PessoaDao.insert throws ObjectExistsException, which reaches
            // the caller as a PersistenceManagerException.
            pm.insert(new Pessoa("111", "Ana"));
        } catch (PersistenceManagerException e) {
            System.out.println("recusada: " + e.getMessage());
        }
        try {
            // Empty name: the before-insert rule throws IllegalArgumentException, which the tests
            // expect to reach the caller unwrapped, with nothing stored.
            pm.insert(new Pessoa("333", ""));
        } catch (IllegalArgumentException e) {
            System.out.println("recusada pela regra: " + e.getMessage());
        }
        // Replaces the entry under "222". LinkedHashMap keeps that key's original position, so
        // listings still show it after "111".
        pm.update(new Pessoa("222", "Bruno Lima"));
        System.out.println("por chave 222: " + pm.findByKey("222", Pessoa.class));
        // Prefix "B" matches only "Bruno Lima", so this prints [Bruno Lima (222)].
        System.out.println("por filtro 'B': " + pm.findByFilter(new PessoaFilter("B")));
        // Only "Ana" starts with "A", so the count is 1.
        System.out.println("contagem 'A': " + pm.count(new PessoaFilter("A")));
        // A new object with the same cpf is enough, since PessoaDao locates entries by cpf, not by
        // identity.
        pm.remove(new Pessoa("111", "Ana"));
        // Only Bruno Lima (222) remains after the removal.
        System.out.println("todas: " + pm.findAll(Pessoa.class));
    }
    
    /**
     * Persisted value whose cpf is the DAO key. The filter matches on nome, and the insert rule
     * checks it.
     */
    public static class Pessoa {
        String cpf;
        String nome;
        
        Pessoa(String cpf, String nome) {
            this.cpf = cpf;
            this.nome = nome;
        }
        
        public String toString() {
            return nome + " (" + cpf + ")";
        }
    }
    
    /**
     * Selects people whose nome starts with inicioDoNome; an empty prefix matches everyone.
     */
    public static class PessoaFilter implements Filter<Pessoa> {
        String inicioDoNome;
        
        PessoaFilter(String inicioDoNome) {
            this.inicioDoNome = inicioDoNome;
        }
    }
    
    /**
     * The processor only inspects public methods, so these rule methods must stay public to be
     * bound to Pessoa events.
     */
    public static class RegrasPessoa {
        @OnBeforeInsert(persistedClass = Pessoa.class)
        public void antesInserir(Pessoa p) {
            // A null nome would throw NullPointerException here instead of the rule's message.
            if (p.nome.length() == 0) {
                throw new IllegalArgumentException("nome vazio para " + p.cpf);
            }
        }
        
        @OnAfterInsert(persistedClass = Pessoa.class)
        public void depoisInserir(Pessoa p) {
            System.out.println("  [regra] inserida " + p);
        }
        
        @OnErrorInsert(persistedClass = Pessoa.class)
        public void erroInserir(Pessoa p, Exception e) {
            System.out.println("  [regra] erro ao inserir " + p + ": " + e);
        }
        
        @OnAfterUpdate(persistedClass = Pessoa.class)
        public void depoisAtualizar(Pessoa p) {
            System.out.println("  [regra] atualizada " + p);
        }
        
        @OnAfterRemove(persistedClass = Pessoa.class)
        public void depoisRemover(Pessoa p) {
            System.out.println("  [regra] removida " + p);
        }
    }
    
    /**
     * DAO em memória, com chave no cpf.
     */
    public static class PessoaDao implements Dao<Pessoa, String> {
        /**
         * Keyed by cpf. LinkedHashMap keeps insertion order, which decides the listing order and
         * which match findUniqueByFilter returns.
         */
        Map<String, Pessoa> pessoas = new LinkedHashMap<String, Pessoa>();
        
        public String insert(Pessoa p) throws DalException {
            // Refuses a duplicate key before writing, so a failed insert leaves the map unchanged.
            if (pessoas.containsKey(p.cpf)) {
                throw new ObjectExistsException(p.cpf);
            }
            pessoas.put(p.cpf, p);
            return p.cpf;
        }
        
        public void update(Pessoa p) throws DalException {
            // Called only for its ObjectNotFoundException on a missing cpf; without it, put would
            // silently add a new person.
            findByKey(p.cpf);
            pessoas.put(p.cpf, p);
        }
        
        public void removeElement(Pessoa p) throws DalException {
            // Same check, so removing an unknown cpf fails instead of doing nothing.
            findByKey(p.cpf);
            pessoas.remove(p.cpf);
        }
        
        public Pessoa findByKey(String cpf) throws DalException {
            if (!pessoas.containsKey(cpf)) {
                throw new ObjectNotFoundException(cpf);
            }
            return pessoas.get(cpf);
        }
        
        public boolean existsKey(String cpf) {
            return pessoas.containsKey(cpf);
        }
        
        public Collection<Pessoa> findAll() {
            // Returns the map's live values view, so later inserts and removals show through it.
            return pessoas.values();
        }
        
        public Collection<Pessoa> findByFilter(Filter<? extends Pessoa> filter) {
            List<Pessoa> resultado = new ArrayList<Pessoa>();
            for (Pessoa p : pessoas.values()) {
                // Casts to PessoaFilter, so any other Filter type fails with ClassCastException.
                if (p.nome.startsWith(((PessoaFilter) filter).inicioDoNome)) {
                    resultado.add(p);
                }
            }
            return resultado;
        }
        
        public Pessoa findUniqueByFilter(Filter<? extends Pessoa> filter) {
            Collection<Pessoa> resultado = findByFilter(filter);
            // Returns the first match in insertion order, or null when nothing matches; further
            // matches are ignored.
            return resultado.isEmpty() ? null : resultado.iterator().next();
        }
        
        public boolean exists(Filter<? extends Pessoa> filter) {
            return !findByFilter(filter).isEmpty();
        }
        
        public long count(Filter<? extends Pessoa> filter) {
            return findByFilter(filter).size();
        }
    }
}
