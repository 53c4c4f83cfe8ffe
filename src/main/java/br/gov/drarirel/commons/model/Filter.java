package br.gov.drarirel.commons.model;

/**
 * Filtro de seleção de objetos persistidos do tipo X. Cada filtro é
 * atendido pelo DAO registrado para a sua própria classe.
 * @param <X> tipo dos objetos selecionados
 */
public interface Filter<X> {
}
