package ru.g4.config.interfaces;

/**
 * Держатель описанного конфигурацией объекта
 */
public interface IDescriptorHolder {

	Object getObject();
}
