/*
 * Exercises PersistenceManagerImpl against an in-memory DAO whose failure can be switched on per
 * test. Rule classes, bound to persisted classes by annotation, record every event into a shared
 * static list. Each test checks four things: the DAO contents, the exact order of before, after
 * and error events, how failures are reported (message key, cause and the object involved), and
 * that filter queries go to the DAO registered for the filter class. Listener registration runs
 * once per class. Each test starts with an empty event list and fresh DAOs in the "default"
 * context.
 */
package br.gov.drarirel.commons.server;

import static org.junit.Assert.*;

import br.gov.drarirel.commons.annotation.AnnotationProcessor;
import br.gov.drarirel.commons.dal.dao.Dao;
import br.gov.drarirel.commons.dal.exceptions.DalException;
import br.gov.drarirel.commons.dal.factory.DaoFactory;
import br.gov.drarirel.commons.exceptions.ObjectExistsException;
import br.gov.drarirel.commons.exceptions.ObjectNotFoundException;
import br.gov.drarirel.commons.model.Filter;
import br.gov.drarirel.commons.server.annotation.*;
import br.gov.drarirel.commons.server.exception.PersistenceManagerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Testa os trabalhos de ../shared/JOBS.md pelo PersistenceManagerImpl, com um DAO em memória
 * e ouvintes declarados por anotação.
 */
public class PersistenceManagerImplTest {
    
    /**
     * Shared with the rule classes, whose methods run on instances the test does not hold. It is
     * static for that reason, and it is cleared before each test so that assertions see only that
     * test's events.
     */
    static List<String> eventos = new ArrayList<String>();
    
    private MemoriaDao dao;
    
    private PersistenceManagerImpl pm = new PersistenceManagerImpl();
    
    /**
     * Assigning this to a DAO's falha field makes every call on that DAO throw this exact
     * instance, so tests can check the cause with assertSame.
     */
    private DalException falha = new DalException("fora do ar");
    
    @BeforeClass
    public static void registraOuvintes() {
        // Runs once for the whole class. RegrasPessoa binds its rules to Pessoa, and RegrasCliente
        // binds its rules to Cliente.
        AnnotationProcessor.process(new ServerAnnotationHandler(), RegrasPessoa.class, RegrasCliente.class);
    }
    
    @Before
    public void preparaDao() {
        eventos.clear();
        dao = new MemoriaDao();
        // The "default" factory is static and shared across tests. Re-adding all three classes
        // replaces the previous test's DAOs, including the filter DAO that
        // consultaPorFiltroNoDaoDoFiltro swaps in.
        DaoFactory fabrica = DaoFactory.getInstance("default");
        fabrica.addDao(Pessoa.class, dao);
        fabrica.addDao(Cliente.class, dao);
        fabrica.addDao(PessoaFilter.class, dao);
    }
    
    @Test
    public void insereUm() throws Exception {
        Pessoa ana = new Pessoa("1", "Ana");
        // The manager returns the DAO's key, which is the cpf.
        assertEquals("1", pm.insert(ana));
        assertEquals(Arrays.asList("antesInserir 1", "depoisInserir 1"), eventos);
        try {
            pm.insert(new Pessoa("1", "Ana"));
            fail();
        } catch (PersistenceManagerException e) {
            // A duplicate reported by the DAO becomes a message key built from the persisted
            // class's full name.
            assertEquals("erro." + Pessoa.class.getName() + ".objetoJaExistente", e.getMessage());
            assertTrue(e.getCause() instanceof ObjectExistsException);
            // Index 3: entries 0 and 1 come from the first insert, 2 is antesInserir for the
            // retry, and 3 is its error event.
            assertEquals("erroInserir 1 ObjectExistsException", eventos.get(3));
        }
        dao.falha = falha;
        Pessoa bia = new Pessoa("2", "Bia");
        try {
            pm.insert(bia);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(falha, e.getCause());
            // A plain DalException gets no message key, so the message is the cause's own text and
            // getObject is the element.
            assertEquals("fora do ar", e.getMessage());
            assertSame(bia, e.getObject());
        }
    }
    
    @Test
    public void insereVariosParaNaPrimeiraFalha() throws Exception {
        try {
            // Insertion stops at the first failure: "1" is stored, the duplicate "1" fails, and
            // "3" is never attempted.
            pm.insert(Arrays.asList(new Pessoa("1", "Ana"), new Pessoa("1", "Ana"), new Pessoa("3", "Caio")));
            fail();
        } catch (PersistenceManagerException e) {
            assertEquals(Arrays.asList("1"), new ArrayList<Object>(dao.objetos.keySet()));
        }
    }
    
    @Test
    public void atualiza() throws Exception {
        pm.insert(new Pessoa("1", "Ana"));
        eventos.clear();
        // The collection overload writes each element and fires the same listeners for each one.
        pm.update(Arrays.asList(new Pessoa("1", "Ana Maria")));
        assertEquals("Ana Maria", ((Pessoa) dao.objetos.get("1")).nome);
        assertEquals(Arrays.asList("antesAtualizar 1", "depoisAtualizar 1"), eventos);
        try {
            pm.update(new Pessoa("9", "Ninguém"));
            fail();
        } catch (PersistenceManagerException e) {
            assertEquals("erro." + Pessoa.class.getName() + ".objetoInexistente", e.getMessage());
            // After the clear, entries 0 and 1 are the successful update, 2 is antesAtualizar 9,
            // and 3 is its error event carrying ObjectNotFoundException.
            assertEquals("erroAtualizar 9 ObjectNotFoundException", eventos.get(3));
        }
    }
    
    @Test
    public void remove() throws Exception {
        Pessoa ana = new Pessoa("1", "Ana");
        pm.insert(ana);
        eventos.clear();
        pm.remove(ana);
        assertTrue(dao.objetos.isEmpty());
        assertEquals(Arrays.asList("antesRemover 1", "depoisRemover 1"), eventos);
        try {
            pm.remove(ana);
            fail();
        } catch (PersistenceManagerException e) {
            assertEquals("erro." + Pessoa.class.getName() + ".objetoInexistente", e.getMessage());
            // As in atualiza, index 3 is the error event of the second, failing removal.
            assertEquals("erroRemover 1 ObjectNotFoundException", eventos.get(3));
        }
    }
    
    @Test
    public void consultaPorChave() throws Exception {
        Pessoa ana = new Pessoa("1", "Ana");
        pm.insert(ana);
        assertSame(ana, pm.findByKey("1", Pessoa.class));
        try {
            // Unlike the write methods, a missing key surfaces as the DAO's own
            // ObjectNotFoundException, whose message is the key itself.
            pm.findByKey("9", Pessoa.class);
            fail();
        } catch (ObjectNotFoundException e) {
            assertEquals("9", e.getMessage());
        }
    }
    
    @Test
    public void existePorChave() throws Exception {
        pm.insert(new Pessoa("1", "Ana"));
        Class klass = Pessoa.class;
        assertTrue(pm.exists(klass, "1"));
        assertFalse(pm.exists(klass, "9"));
        // With the DAO failing, the exception reports the looked-up key as its object.
        dao.falha = falha;
        try {
            pm.exists(klass, "1");
            fail();
        } catch (PersistenceManagerException e) {
            assertEquals("1", e.getObject());
        }
    }
    
    @Test
    public void consultaTodos() throws Exception {
        pm.insert(Arrays.asList(new Pessoa("1", "Ana"), new Pessoa("2", "Bia")));
        assertEquals(2, pm.findAll(Pessoa.class).size());
        // With the DAO failing, the exception reports the queried class itself as its object.
        dao.falha = falha;
        try {
            pm.findAll(Pessoa.class);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(Pessoa.class, e.getObject());
        }
    }
    
    @Test
    public void consultaPorFiltroNoDaoDoFiltro() throws Exception {
        // A separate DAO holding only cpf "7" serves PessoaFilter, while inserts still go to the
        // default DAO registered for Pessoa.
        MemoriaDao daoDoFiltro = new MemoriaDao();
        daoDoFiltro.objetos.put("7", new Pessoa("7", "Ana"));
        DaoFactory.getInstance("default").addDao(PessoaFilter.class, daoDoFiltro);
        pm.insert(new Pessoa("1", "Ana"));
        Collection<? extends Object> resultado = pm.findByFilter(new PessoaFilter("An"));
        // Only "7" comes back, although "1"/Ana also matches the prefix, so the query went to the
        // filter's DAO.
        assertEquals("7", ((Pessoa) resultado.iterator().next()).cpf);
        assertEquals(1, resultado.size());
        // Failing only daoDoFiltro is enough to break the query, which again shows which DAO
        // serves it.
        daoDoFiltro.falha = falha;
        PessoaFilter filtro = new PessoaFilter("An");
        try {
            pm.findByFilter(filtro);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(filtro, e.getObject());
        }
    }
    
    @Test
    public void consultaUmPorFiltro() throws Exception {
        pm.insert(Arrays.asList(new Pessoa("1", "Ana"), new Pessoa("2", "Bia")));
        // Only Bia starts with "Bi", so cpf "2" is the unique result.
        assertEquals("2", ((Pessoa) pm.findUniqueByFilter(new PessoaFilter("Bi"))).cpf);
        dao.falha = falha;
        PessoaFilter filtro = new PessoaFilter("Bi");
        try {
            pm.findUniqueByFilter(filtro);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(filtro, e.getObject());
        }
    }
    
    @Test
    public void existePorFiltro() throws Exception {
        pm.insert(new Pessoa("1", "Ana"));
        assertTrue(pm.exists(new PessoaFilter("An")));
        assertFalse(pm.exists(new PessoaFilter("Bi")));
        dao.falha = falha;
        PessoaFilter filtro = new PessoaFilter("An");
        try {
            pm.exists(filtro);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(filtro, e.getObject());
        }
    }
    
    @Test
    public void contaPorFiltro() throws Exception {
        pm.insert(Arrays.asList(new Pessoa("1", "Ana"), new Pessoa("2", "André"), new Pessoa("3", "Bia")));
        // Ana and André start with "An" and Bia does not, giving 2.
        assertEquals(2, pm.count(new PessoaFilter("An")));
        dao.falha = falha;
        PessoaFilter filtro = new PessoaFilter("An");
        try {
            pm.count(filtro);
            fail();
        } catch (PersistenceManagerException e) {
            assertSame(filtro, e.getObject());
        }
    }
    
    @Test
    public void outroContexto() throws Exception {
        MemoriaDao daoOutro = new MemoriaDao();
        DaoFactory.getInstance("outro").addDao(Pessoa.class, daoOutro);
        // Overriding getContextName switches the manager to the "outro" factory, so the default
        // DAO must stay empty.
        PersistenceManagerImpl outro = new PersistenceManagerImpl() {
            protected String getContextName() {
                return "outro";
            }
        };
        outro.insert(new Pessoa("1", "Ana"));
        assertTrue(daoOutro.objetos.containsKey("1"));
        assertTrue(dao.objetos.isEmpty());
    }
    
    @Test
    public void ouvintesDeclaradosPorAnotacao() throws Exception {
        // RegrasPessoa is processed two more times. The expected list holds each event once, so
        // repeated processing must not duplicate listeners.
        AnnotationProcessor.process(new ServerAnnotationHandler(), RegrasPessoa.class, RegrasPessoa.class);
        Pessoa ana = new Pessoa("1", "Ana");
        pm.insert(ana);
        // A Cliente is a Pessoa but records nothing here. The Pessoa listeners do not fire for it,
        // and RegrasCliente's rules pass for "Bia".
        pm.insert(new Cliente("2", "Bia"));
        pm.update(ana);
        pm.remove(ana);
        try {
            pm.update(ana);
            fail();
        } catch (PersistenceManagerException e) {
        }
        try {
            pm.remove(ana);
            fail();
        } catch (PersistenceManagerException e) {
        }
        pm.insert(ana);
        try {
            pm.insert(ana);
            fail();
        } catch (PersistenceManagerException e) {
        }
        // Failing writes produce a before event and an error event, but no after event.
        assertEquals(Arrays.asList("antesInserir 1", "depoisInserir 1", "antesAtualizar 1", "depoisAtualizar 1",
                "antesRemover 1", "depoisRemover 1", "antesAtualizar 1", "erroAtualizar 1 ObjectNotFoundException",
                "antesRemover 1", "erroRemover 1 ObjectNotFoundException", "antesInserir 1", "depoisInserir 1",
                "antesInserir 1", "erroInserir 1 ObjectExistsException"), eventos);
    }
    
    @Test
    public void regraDeNegocioVetaEscrita() throws Exception {
        try {
            // The before-insert rule's IllegalArgumentException reaches the caller unwrapped, and
            // the DAO is never written.
            pm.insert(new Cliente("5", ""));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("nome vazio", e.getMessage());
        }
        assertTrue(dao.objetos.isEmpty());
        try {
            // The name "falha" passes the before rule. The after rule then throws
            // IllegalStateException, which fires the error listener and propagates unwrapped.
            pm.insert(new Cliente("6", "falha"));
            fail();
        } catch (IllegalStateException e) {
            // Only one entry appears, because the earlier veto by the before rule fired no error
            // listener.
            assertEquals(Arrays.asList("erroInserir 6 IllegalStateException"), eventos);
        }
    }
    
    public static class Pessoa {
        String cpf;
        String nome;
        
        Pessoa(String cpf, String nome) {
            this.cpf = cpf;
            this.nome = nome;
        }
    }
    
    /**
     * Subclass of Pessoa with its own rules, used to show that listeners follow the exact
     * persisted class.
     */
    public static class Cliente extends Pessoa {
        Cliente(String cpf, String nome) {
            super(cpf, nome);
        }
    }
    
    public static class PessoaFilter implements Filter<Pessoa> {
        String inicioDoNome;
        
        PessoaFilter(String inicioDoNome) {
            this.inicioDoNome = inicioDoNome;
        }
    }
    
    /**
     * Records each event as "name cpf". Error events add the exception's simple class name.
     */
    public static class RegrasPessoa {
        @OnBeforeInsert(persistedClass = Pessoa.class)
        public void antesInserir(Pessoa p) {
            eventos.add("antesInserir " + p.cpf);
        }
        
        @OnAfterInsert(persistedClass = Pessoa.class)
        public void depoisInserir(Pessoa p) {
            eventos.add("depoisInserir " + p.cpf);
        }
        
        @OnErrorInsert(persistedClass = Pessoa.class)
        public void erroInserir(Pessoa p, Exception e) {
            eventos.add("erroInserir " + p.cpf + " " + e.getClass().getSimpleName());
        }
        
        @OnBeforeUpdate(persistedClass = Pessoa.class)
        public void antesAtualizar(Pessoa p) {
            eventos.add("antesAtualizar " + p.cpf);
        }
        
        @OnAfterUpdate(persistedClass = Pessoa.class)
        public void depoisAtualizar(Pessoa p) {
            eventos.add("depoisAtualizar " + p.cpf);
        }
        
        @OnErrorUpdate(persistedClass = Pessoa.class)
        public void erroAtualizar(Pessoa p, Exception e) {
            eventos.add("erroAtualizar " + p.cpf + " " + e.getClass().getSimpleName());
        }
        
        @OnBeforeRemove(persistedClass = Pessoa.class)
        public void antesRemover(Pessoa p) {
            eventos.add("antesRemover " + p.cpf);
        }
        
        @OnAfterRemove(persistedClass = Pessoa.class)
        public void depoisRemover(Pessoa p) {
            eventos.add("depoisRemover " + p.cpf);
        }
        
        @OnErrorRemove(persistedClass = Pessoa.class)
        public void erroRemover(Pessoa p, Exception e) {
            eventos.add("erroRemover " + p.cpf + " " + e.getClass().getSimpleName());
        }
    }
    
    /**
     * Vetoes an empty name before insert and fails after insert when the name is "falha". Only its
     * error listener records anything.
     */
    public static class RegrasCliente {
        @OnBeforeInsert(persistedClass = Cliente.class)
        public void antesInserir(Cliente c) {
            if (c.nome.length() == 0) {
                throw new IllegalArgumentException("nome vazio");
            }
        }
        
        @OnAfterInsert(persistedClass = Cliente.class)
        public void depoisInserir(Cliente c) {
            if (c.nome.equals("falha")) {
                throw new IllegalStateException("falha");
            }
        }
        
        @OnErrorInsert(persistedClass = Cliente.class)
        public void erroInserir(Cliente c, Exception e) {
            eventos.add("erroInserir " + c.cpf + " " + e.getClass().getSimpleName());
        }
    }
    
    /**
     * DAO em memória, com chave no cpf; com falha informada, todo método a lança.
     */
    public static class MemoriaDao implements Dao<Object, Object> {
        /**
         * Keyed by cpf in insertion order. Elements are cast to Pessoa, so other types fail with
         * ClassCastException.
         */
        Map<Object, Object> objetos = new LinkedHashMap<Object, Object>();
        /**
         * When set, every method throws it: some directly through verificaFalha, the rest through
         * findByKey or findByFilter.
         */
        DalException falha;
        
        private void verificaFalha() throws DalException {
            if (falha != null) {
                throw falha;
            }
        }
        
        public Object insert(Object element) throws DalException {
            verificaFalha();
            Pessoa p = (Pessoa) element;
            if (objetos.containsKey(p.cpf)) {
                throw new ObjectExistsException(p.cpf);
            }
            objetos.put(p.cpf, p);
            return p.cpf;
        }
        
        public void update(Object element) throws DalException {
            // Goes through findByKey to get both the falha check and ObjectNotFoundException on a
            // missing cpf.
            findByKey(((Pessoa) element).cpf);
            objetos.put(((Pessoa) element).cpf, element);
        }
        
        public void removeElement(Object element) throws DalException {
            findByKey(((Pessoa) element).cpf);
            objetos.remove(((Pessoa) element).cpf);
        }
        
        public Object findByKey(Object key) throws DalException {
            verificaFalha();
            if (!objetos.containsKey(key)) {
                // The message is the key as text, for example "9", which consultaPorChave checks.
                throw new ObjectNotFoundException(String.valueOf(key));
            }
            return objetos.get(key);
        }
        
        public boolean existsKey(Object key) throws DalException {
            verificaFalha();
            return objetos.containsKey(key);
        }
        
        public Collection<? extends Object> findAll() throws DalException {
            verificaFalha();
            return objetos.values();
        }
        
        public Collection<? extends Object> findByFilter(Filter<? extends Object> filter) throws DalException {
            verificaFalha();
            List<Object> resultado = new ArrayList<Object>();
            for (Object o : objetos.values()) {
                // Prefix match on nome; the filter must be a PessoaFilter.
                if (((Pessoa) o).nome.startsWith(((PessoaFilter) filter).inicioDoNome)) {
                    resultado.add(o);
                }
            }
            return resultado;
        }
        
        public Object findUniqueByFilter(Filter<? extends Object> filter) throws DalException {
            Collection<? extends Object> resultado = findByFilter(filter);
            // Returns the first match in insertion order, or null when nothing matches.
            return resultado.isEmpty() ? null : resultado.iterator().next();
        }
        
        public boolean exists(Filter<? extends Object> filter) throws DalException {
            return !findByFilter(filter).isEmpty();
        }
        
        public long count(Filter<? extends Object> filter) throws DalException {
            return findByFilter(filter).size();
        }
    }
}
