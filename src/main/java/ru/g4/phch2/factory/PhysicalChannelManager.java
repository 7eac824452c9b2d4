/*
 * Creates and hands out physical channels keyed by ChannelParameters, serializing access per
 * parameter descriptor through a KeysMutex. A capture first takes the descriptor's lock, then
 * reuses the cached container or asks the factories in order to build a channel. A new channel is
 * wrapped in StatisticAspectedChannel and recorded in two maps. releaseChannel clears the in-use
 * flag and frees the lock, which stays held from a successful capture until that call, so captures
 * and releases must be paired. One static instance is built lazily from system properties naming
 * the factory classes and the manager class.
 */
package ru.g4.phch2.factory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ru.g4.phch2.DefaultChannelFactory;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.StatisticAspectedChannel;
import ru.g4.phch2.error.CaptureChannelTimeoutException;
import ru.g4.phch2.error.ECreateManagerException;
import ru.g4.phch2.error.EUnknownChannelError;
import ru.g4.phch2.error.InitManagerError;
import ru.g4.utils.sync.KeysMutex;

public class PhysicalChannelManager implements IChannelManager {

    /**
     * Set only by createManager; it stays null after a failed creation, so getInstance tries again
     * on its next call.
     */
    private static IChannelManager manager = null;
    /**
     * Per-descriptor lock: each capture takes the key from getParameterDescriptor and holds it
     * until releaseChannel or a creation failure releases it.
     */
    private KeysMutex<Object> mutex = new KeysMutex<Object>();
    private List<IChannelFactory> factoryList;

    private static final String factoryClassesPropertyPrefix = "ru.g4.phch2.channel.factory";

    /**
     * Caches created channels by parameter equality, so repeated captures with equal parameters
     * return the same wrapped channel.
     */
    private Map<ChannelParameters, ChannelContainer> channelsToParameters = Collections.synchronizedMap(new HashMap<ChannelParameters, ChannelContainer>());
    /**
     * Reverse index from the returned wrapper to its container, used by releaseChannel to find the
     * container.
     */
    protected Map<IPhysicalChannel, ChannelContainer> channelContainerToChannels = Collections.synchronizedMap(new HashMap<IPhysicalChannel, ChannelContainer>());

    protected PhysicalChannelManager(List<IChannelFactory> factoryList) {
        this.factoryList = factoryList;
    }

    @Override
    public IPhysicalChannel tryToCaptureChannel(ChannelParameters parameters) throws IOException, EChannelAccessException {
        // tryAcquire does not wait, so a descriptor that is already locked fails at once.
        boolean result = mutex.tryAcquire(parameters.getParameterDescriptor());
        if (!result) {
            throw new EChannelAccessException("Канал с параметрами " + parameters + " уже занят");            
        }
        try {
            ChannelContainer channelContainer = channelsToParameters.get(parameters);
            if (channelContainer == null) {
                return createChannel(parameters);
            }
            // Rejects a container marked in use by another thread, while the thread that owns it
            // may capture it again.
            if (channelContainer.usingChannel && Thread.currentThread().getId() != channelContainer.threadId) {
                throw new EChannelAccessException("Канал с параметрами " + parameters + " уже занят");
            }
            channelContainer.usingChannel = true;
            channelContainer.threadId = Thread.currentThread().getId();
            return channelContainer.channel;
        } catch (IOException | EUnknownChannelError e) {
            mutex.release(parameters.getParameterDescriptor());
            throw e;
        }
    }

    @Override
    public void releaseChannel(IPhysicalChannel channel) {
        // Only wrappers returned by a capture are found here; any other channel is ignored and
        // releases no lock.
        ChannelContainer container = channelContainerToChannels.get(channel);
        if (container != null) {
            container.usingChannel = false;
            mutex.release(channel.getParameters().getParameterDescriptor());
        }
    }

    /**
     * Holds a cached channel with its in-use flag and the id of the thread that last captured it;
     * the channel stays cached after release.
     */
    private class ChannelContainer {
        IPhysicalChannel channel;
        boolean usingChannel;
        private long threadId;

        public ChannelContainer(IPhysicalChannel channel, boolean usingChannel) {
            super();
            this.channel = channel;
            this.usingChannel = usingChannel;
        }

    }

    private IPhysicalChannel createChannel(ChannelParameters parameters) throws IOException {
        IPhysicalChannel channel = null;
        // Factories are asked in list order and the first non-null result wins, so a factory
        // earlier in the list shadows later ones for the same parameters.
        for (IChannelFactory factory : factoryList) {
            channel = factory.createChannel(parameters);
            if (channel != null) {
                break;
            }
        }
        if (channel == null) {
            throw new EUnknownChannelError("Попытка создания неизвестного канала. Параметры: "
                    + parameters.toString());
        }
        // Callers receive the statistics wrapper, not the factory's channel, and the reverse map
        // is keyed by this wrapper so releaseChannel can find it.
        StatisticAspectedChannel statisticChannel = new StatisticAspectedChannel(channel);
        ChannelContainer container = new ChannelContainer(statisticChannel, true);
        container.threadId = Thread.currentThread().getId();
        channelsToParameters.put(parameters, container);
        channelContainerToChannels.put(statisticChannel, container);
        return statisticChannel;
    }

    @Override
    public IPhysicalChannel captureChannel(ChannelParameters parameters, long timeout) throws IOException,
            InterruptedException, CaptureChannelTimeoutException {
        // acquire with a timeout returns false when the lock is not obtained in time, and that
        // false becomes CaptureChannelTimeoutException.
        boolean result = mutex.acquire(parameters.getParameterDescriptor(), timeout);
        if (!result) {
            throw new CaptureChannelTimeoutException("Вышел timeot ожидания освобождения канала");
        }
        try {
            ChannelContainer channelContainer = channelsToParameters.get(parameters);
            if (channelContainer == null) {
                return createChannel(parameters);
            }
            channelContainer.usingChannel = true;
            channelContainer.threadId = Thread.currentThread().getId();
            return channelContainer.channel;
        } catch (IOException | EUnknownChannelError e) {
            mutex.release(parameters.getParameterDescriptor());
            throw e;
        }
    }

    @Override
    public IPhysicalChannel captureChannel(ChannelParameters parameters) throws IOException, InterruptedException {
        // Blocks until the descriptor lock is free; unlike tryToCaptureChannel, no owner-thread
        // check is made.
        mutex.acquire(parameters.getParameterDescriptor());
        try {
            ChannelContainer channelContainer = channelsToParameters.get(parameters);
            if (channelContainer == null) {
                return createChannel(parameters);
            }
            channelContainer.usingChannel = true;
            channelContainer.threadId = Thread.currentThread().getId();
            return channelContainer.channel;
        } catch (IOException | EUnknownChannelError e) {
            mutex.release(parameters.getParameterDescriptor());
            throw e;
        }
    }

    /**
     * Checks only the direct superclass and the interfaces declared directly on checkClass. The
     * default PhysicalChannelManager passes because it declares IChannelManager. A class extending
     * a subclass of it passes only if it declares IChannelManager itself.
     */
    private static boolean checkClassType(Class checkClass, Class superClass, Class classInterface) {
        if (checkClass.getSuperclass().equals(superClass)) {
            return true;
        } else {
            if (checkClass.getInterfaces().length > 0) {
                for (int i = 0; i < checkClass.getInterfaces().length; i++) {
                    if (checkClass.getInterfaces()[i].equals(classInterface)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }

    private static synchronized IChannelManager createManager() throws ECreateManagerException {
        List<IChannelFactory> factoryList = new ArrayList<IChannelFactory>();
        initChannelFactoryList(factoryList);
        // With no configured factories DefaultChannelFactory is used, so the list handed to the
        // manager is never empty.
        if (factoryList.size() == 0) {
            System.out.println("Не указанно ни одной фабрики каналов. Используем стандартную");
            factoryList.add(new DefaultChannelFactory());
        }

        String managerClassName = System.getProperty("ru.g4.phch2.manager.class",
                "ru.g4.phch2.factory.PhysicalChannelManager");
        try {
            Class managerClass = Class.forName(managerClassName);
            Constructor[] managerConstructors = managerClass.getDeclaredConstructors();
            if (managerConstructors == null || managerConstructors.length == 0) {
                throw new ECreateManagerException(
                        "Не удалось создать менеджера каналов! У указанного класса отсутствует нужный конструктор");
            }
            if (!checkClassType(managerClass, PhysicalChannelManager.class, IChannelManager.class)) {
                throw new ECreateManagerException(
                        "Не удалось создать менеджера каналов! Указанный класс неверного типа.");
            }
            // The factory list is the sole constructor argument, so the constructor at index zero
            // must take one List; otherwise the IllegalArgumentException is wrapped in
            // ECreateManagerException.
            manager = (IChannelManager) managerConstructors[0].newInstance(factoryList);
        } catch (ClassNotFoundException e) {
            throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
        } catch (IllegalArgumentException e) {
            throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
        } catch (InstantiationException e) {
            throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
        } catch (IllegalAccessException e) {
            throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
        } catch (InvocationTargetException e) {
            throw new ECreateManagerException("Не удалось создать менеджера каналов!", e);
        }

        return manager;
    }

    /**
     * Fills the list with factories named by the ru.g4.phch2.channel.factory* system properties,
     * in descending order of property names.
     */
    private static void initChannelFactoryList(List<IChannelFactory> factoryList) throws ECreateManagerException {
        Properties props = System.getProperties();
        if (props != null) {
            Enumeration enums = props.propertyNames();
            List<String> factoryClassPropertyNames = new ArrayList<String>();
            while (enums.hasMoreElements()) {
                String propName = (String) enums.nextElement();
                // startsWith matches the prefix itself and any longer name, for example
                // ru.g4.phch2.channel.factory.tcp.
                if (propName.startsWith(factoryClassesPropertyPrefix)) {
                    factoryClassPropertyNames.add(propName);
                }
            }
            Collections.sort(factoryClassPropertyNames);
            // Iterating backwards over the ascending sort gives descending order. With names
            // ending factory1 and factory2, factory2's class is added first and so is asked first
            // by createChannel.
            for (int i = factoryClassPropertyNames.size() - 1; i >= 0; i--) {
                String factoryClassName = System.getProperty(factoryClassPropertyNames.get(i));
                if (factoryClassName == null) {
                    throw new ECreateManagerException(
                            "Не удалось создать менеджера каналов!Не заполнено системное свойство "
                                    + factoryClassPropertyNames.get(i));
                }

                try {
                    Class factoryClass = Class.forName(factoryClassName);
                    // A factory must directly extend DefaultChannelFactory or directly declare
                    // IChannelFactory, and it is built with its no-argument constructor.
                    if (checkClassType(factoryClass, DefaultChannelFactory.class, IChannelFactory.class)) {
                        factoryList.add((IChannelFactory) factoryClass.newInstance());
                    } else {
                        throw new ECreateManagerException(
                                "Не удалось создать менеджера каналов! Задана фабрика неверного типа " + factoryClassName);
                    }
                } catch (ClassNotFoundException e) {
                    throw new ECreateManagerException(
                            "Не удалось создать менеджера каналов! Не найден класс фабрики " + factoryClassName, e);
                } catch (InstantiationException e) {
                    throw new ECreateManagerException(
                            "Не удалось создать менеджера каналов! Не удалось создать экземпляр фарики " + factoryClassName, e);
                } catch (IllegalAccessException e) {
                    throw new ECreateManagerException(
                            "Не удалось создать менеджера каналов! Не удалось создать экземпляр фарики " + factoryClassName, e);
                }
            }
        } else {
            throw new ECreateManagerException(
                    "Не удалось создать менеджера каналов! Не заданы системные свойства с именами классов фабрик");
        }
    }

    /**
     * Synchronized on the class, as createManager is, so concurrent first calls create only one
     * manager; creation errors become the unchecked InitManagerError.
     */
    public synchronized static IChannelManager getInstance() {
        if (manager != null) {
            return manager;
        }
        try {
            return createManager();
        } catch (ECreateManagerException e) {
            throw new InitManagerError(e.getMessage(), e);
        }
    }

}
