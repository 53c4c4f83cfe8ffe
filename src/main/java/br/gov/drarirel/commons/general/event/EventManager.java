package br.gov.drarirel.commons.general.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registra os ouvintes de cada evento e os chama quando o evento é disparado.
 */
public class EventManager {
    
    private static Map<String, List<Ouvinte>> ouvintes = new HashMap<String, List<Ouvinte>>();
    
    private static Map<String, Object> instancias = new HashMap<String, Object>();
    
    private static class Ouvinte {
        String className;
        Method method;
        boolean singleton;
    }
    
    /**
     * Adiciona um ouvinte ao evento, na ordem de registro. Um par (classe, método)
     * já registrado para o evento não é adicionado de novo.
     * @param eventName nome do evento, ex.: "onAfterInsert.pkg.Foo"
     * @param className classe cuja instância recebe a chamada
     * @param method método chamado
     * @param singleton true para reaproveitar uma instância por classe
     */
    public static synchronized void addEventListener(String eventName, String className, Method method, boolean singleton) {
        List<Ouvinte> lista = ouvintes.get(eventName);
        if (lista == null) {
            lista = new ArrayList<Ouvinte>();
            ouvintes.put(eventName, lista);
        }
        for (Ouvinte o : lista) {
            if (o.className.equals(className) && o.method.equals(method)) {
                return;
            }
        }
        Ouvinte ouvinte = new Ouvinte();
        ouvinte.className = className;
        ouvinte.method = method;
        ouvinte.singleton = singleton;
        lista.add(ouvinte);
    }
    
    /**
     * Chama cada ouvinte do evento com os argumentos. Uma RuntimeException ou
     * Error do ouvinte sai como está; outra exceção sai numa RuntimeException.
     * @param eventName
     * @param args
     */
    public static void fireEvent(String eventName, Object[] args) {
        List<Ouvinte> lista;
        synchronized (EventManager.class) {
            if (!ouvintes.containsKey(eventName)) {
                return;
            }
            lista = new ArrayList<Ouvinte>(ouvintes.get(eventName));
        }
        for (Ouvinte o : lista) {
            try {
                o.method.invoke(getInstance(o), args);
            } catch (InvocationTargetException e) {
                Throwable causa = e.getCause();
                if (causa instanceof RuntimeException) {
                    throw (RuntimeException) causa;
                }
                if (causa instanceof Error) {
                    throw (Error) causa;
                }
                throw new RuntimeException(causa);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    private static Object getInstance(Ouvinte o) throws Exception {
        synchronized (EventManager.class) {
            if (o.singleton && instancias.containsKey(o.className)) {
                return instancias.get(o.className);
            }
        }
        Class<?> klass = Class.forName(o.className, true, o.method.getDeclaringClass().getClassLoader());
        Object instancia = klass.getDeclaredConstructor().newInstance();
        if (o.singleton) {
            synchronized (EventManager.class) {
                instancias.put(o.className, instancia);
            }
        }
        return instancia;
    }
}
