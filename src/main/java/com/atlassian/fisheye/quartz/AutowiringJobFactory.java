package com.atlassian.fisheye.quartz;

import org.quartz.Job;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Creates the scheduler's job instances as Spring beans, so the jobs get the beans their
 * {@code @Resource} fields and {@code @Autowired} setters ask for.
 */
public class AutowiringJobFactory implements JobFactory, BeanFactoryAware {
    private AutowireCapableBeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }

    public Job newJob(TriggerFiredBundle bundle) throws SchedulerException {
        Class<?> jobClass = bundle.getJobDetail().getJobClass();
        try {
            return (Job) beanFactory.createBean(jobClass);
        } catch (BeansException e) {
            throw new SchedulerException("Cannot create job " + jobClass.getName(), e);
        }
    }
}
